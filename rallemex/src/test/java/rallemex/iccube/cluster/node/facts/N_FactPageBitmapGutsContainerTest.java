/*
 * Checks that a fact page's guts container creates one immutable-container store per slot only
 * when that slot is asked for, and counts each store's size in its own size. It also checks that
 * the stores survive a save and restore round trip. The test adds a run container to slot 1, saves
 * the guts to a byte stream and restores them into a fresh instance. It then checks that only slot
 * 1 comes back and that the stream is fully consumed. A second restore with a cancelled context
 * must clear every slot.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.facts.roaring.N_FactPageRoaringBitmapRamGutsContainer;
import rallemex.iccube.cluster.node.facts.roaring.N_RoaringMappableContainer;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.buffer.MappeableRunContainer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class N_FactPageBitmapGutsContainerTest {

    static N_FactPageRoaringBitmapRamGutsContainer newGuts() {
        // S_SchemaDef(3) gives the three slots of iContainers that the test below inspects.
        return new N_FactPageRoaringBitmapRamGutsContainer(new S_SchemaDef(3), new N_MeasureGroup(), "t");
    }

    @Test
    void storesPerHierarchyAreCreatedOnDemandSavedAndRestored() throws IOException {
        var guts = newGuts();
        // Taken before any store exists, so that the growth after the add can be compared exactly.
        long emptySize = guts.sizeOf();
        var store = guts.getImmutableContainers(1);
        // Asking again for the same slot must return the cached store, not a new one.
        assertSame(store, guts.getImmutableContainers(1));
        var run = new MappeableRunContainer(7, 300);
        // The returned handle is kept to fetch the container back from the restored store.
        int magic = store.add(N_RoaringMappableContainer.serialize(run));
        // The guts' size grows by exactly the new store's size, so the store's cost is counted
        // once.
        assertEquals(emptySize + store.sizeOf(), guts.sizeOf());

        var bytes = new ByteArrayOutputStream();
        guts.save(new N_BackupContext(), new S_BackupOutputStream(bytes));
        var in = new S_BackupInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        var restored = newGuts();
        restored.restore(new N_RestoreContext(), in);
        // Slots 0 and 2 were never requested, so nothing is saved for them and they stay null.
        assertNull(restored.iContainers[0]);
        assertNull(restored.iContainers[2]);
        assertEquals(run, restored.iContainers[1].getMappeableContainer(magic));
        // Restore must read every byte that save wrote, leaving none for a following reader.
        assertEquals(0, in.available());

        var cancelled = new N_RestoreContext();
        cancelled.cancel();
        // The same bytes are restored into the already filled instance, but the context is
        // cancelled first.
        restored.restore(cancelled, new S_BackupInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // A cancelled restore leaves all three slots null, including slot 1 that the earlier
        // restore had filled.
        assertArrayEquals(new Object[3], restored.iContainers);
    }
}
