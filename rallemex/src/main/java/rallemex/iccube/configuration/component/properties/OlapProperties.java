package rallemex.iccube.configuration.component.properties;

import java.util.Properties;

import org.apache.commons.lang3.EnumUtils;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of a request, read from properties; a missing one takes its default.
 */
public class OlapProperties {

    private static final int PROCESSORS = Runtime.getRuntime().availableProcessors();

    private final Properties properties;

    public OlapProperties(Properties properties) {
        this.properties = properties;
    }

    private int getInt(String key, int defaultValue) {
        return Integer.parseInt(properties.getProperty(key, String.valueOf(defaultValue)).trim());
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(properties.getProperty(key, String.valueOf(defaultValue)).trim());
    }

    /**
     * Null for a name that is not a mode.
     */
    @Nullable
    public OlapFilterProcessingMode getMdxEvalFilterProcessingMode() {
        return EnumUtils.getEnum(OlapFilterProcessingMode.class,
            properties.getProperty("mdxEvalFilterProcessingMode", OlapFilterProcessingMode.ITERATOR.name()).trim());
    }

    /**
     * The most tuples a function may collect.
     */
    public int getInternalTupleListCount() {
        return getInt("internalTupleListCount", 5_000_000);
    }

    /**
     * The most tuples a non-empty crossjoin may collect.
     */
    public int getInternalTupleListCountCJ() {
        return getInt("internalTupleListCountCJ", 5_000_000);
    }

    /**
     * The rows a non-empty evaluation looks for first; -1 for all.
     */
    public int getInitialNonEmptyMaxRow() {
        return getInt("initialNonEmptyMaxRow", -1);
    }

    public int getNeCjThreadCount() {
        return getInt("neCjThreadCount", PROCESSORS);
    }

    public int getNeCjMaxPreCalculated() {
        return getInt("neCjMaxPreCalculated", 1_000);
    }

    public int getNeCjMaxPreCalculatedTuples() {
        return getInt("neCjMaxPreCalculatedTuples", 100_000);
    }

    public boolean isNeCjAsyncActivated() {
        return getBoolean("neCjAsyncActivated", true);
    }

    public boolean isNeCjParallelActivated() {
        return getBoolean("neCjParallelActivated", true);
    }

    public int getMdxCellThreadCount() {
        return getInt("mdxCellThreadCount", PROCESSORS);
    }

    public int getMdxExtraThreadCount() {
        return getInt("mdxExtraThreadCount", PROCESSORS);
    }

}
