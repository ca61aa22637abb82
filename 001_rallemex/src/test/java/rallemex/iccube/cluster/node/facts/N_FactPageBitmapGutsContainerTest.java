package rallemex.iccube.cluster.node.facts;

import static org.junit.jupiter.api.Assertions.*;

import rallemex.iccube.cluster.node.backup.*;
import rallemex.iccube.cluster.node.facts.roaring.*;
import rallemex.iccube.cluster.shared.backup.*;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import java.io.*;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.buffer.MappeableRunContainer;

class N_FactPageBitmapGutsContainerTest {

    static N_FactPageRoaringBitmapRamGutsContainer newGuts() {
        return new N_FactPageRoaringBitmapRamGutsContainer(new S_SchemaDef(3), new N_MeasureGroup(), "t");
    }

    @Test
    void storesPerHierarchyAreCreatedOnDemandSavedAndRestored() throws IOException {
        var guts = newGuts();
        long emptySize = guts.sizeOf();
        var store = guts.getImmutableContainers(1);
        assertSame(store, guts.getImmutableContainers(1));
        var run = new MappeableRunContainer(7, 300);
        int magic = store.add(N_RoaringMappableContainer.serialize(run));
        assertEquals(emptySize + store.sizeOf(), guts.sizeOf());

        var bytes = new ByteArrayOutputStream();
        guts.save(new N_BackupContext(), new S_BackupOutputStream(bytes));
        var in = new S_BackupInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        var restored = newGuts();
        restored.restore(new N_RestoreContext(), in);
        assertNull(restored.iContainers[0]);
        assertNull(restored.iContainers[2]);
        assertEquals(run, restored.iContainers[1].getMappeableContainer(magic));
        assertEquals(0, in.available());

        var cancelled = new N_RestoreContext();
        cancelled.cancel();
        restored.restore(cancelled, new S_BackupInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(new Object[3], restored.iContainers);
    }
}
