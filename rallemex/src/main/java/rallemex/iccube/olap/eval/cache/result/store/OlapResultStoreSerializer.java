package rallemex.iccube.olap.eval.cache.result.store;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Writes one result into the result store.
 */
public abstract class OlapResultStoreSerializer {

    @Nullable
    public abstract OlapResultStoreInformation getInfo();

    /**
     * Whether the bytes written are LZ4 compressed.
     */
    public abstract boolean isLZ4();

    public abstract void write(OutputStream out) throws IOException;
}
