package rallemex.common.utils;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the lines of one or more files in order, as one stream of lines.
 */
public interface CdLineReader extends Closeable {

    String getCurrentFileName();

    void forEachFileName(Consumer<String> action);

    /**
     * Null once every file is read.
     */
    @Nullable
    String readLine() throws IOException;

    void closeQuietly();

}
