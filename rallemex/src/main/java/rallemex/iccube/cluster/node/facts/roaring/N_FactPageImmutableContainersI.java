/*
 * Interface for a store of immutable Roaring containers addressed by integer index. add takes one
 * container's serialized bytes and returns an int, getMappeableContainer reads a container back,
 * save and restore copy the store through backup streams, and trimAndFreeze does nothing by
 * default.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;

import java.io.IOException;

import org.roaringbitmap.buffer.MappeableContainer;

public interface N_FactPageImmutableContainersI {

    long sizeOf();

    default void trimAndFreeze() {
    }

    MappeableContainer getMappeableContainer(int idx);

    int serializedSizeInBytesAtIndexForStats(int idx);

    int add(byte[] containerBytes);

    void save(N_BackupContext context, S_BackupOutputStream out) throws IOException;

    void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException;
}
