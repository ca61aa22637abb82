/*
 * Tests the writer that groups roaring containers by member index into (key, handle) entries and
 * turns them into a reader. Containers are first serialized into a shared RAM store. The writer
 * records the returned handle under a member with a char key. The reader later builds a buffer per
 * member by resolving those handles against the same store. Writers are turned into readers with
 * toReader, either standalone or merged into an existing reader. Readers are also checked after a
 * save and restore round trip.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.roaringbitmap.buffer.MappeableArrayContainer;
import org.roaringbitmap.buffer.MappeableBitmapContainer;
import org.roaringbitmap.buffer.MappeableContainer;
import org.roaringbitmap.buffer.MappeableRunContainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class N_FactPageRoaringMetaContainerWriterTest {
    static final S_SchemaDef SCHEMA = new S_SchemaDef(1);
    /**
     * One container of each roaring kind (array, bitmap and run), so that every kind is serialized
     * and read back.
     */
    static final MappeableContainer ARRAY = new MappeableArrayContainer(3, 9);
    static final MappeableContainer BITMAP = new MappeableBitmapContainer(0, 5000);
    static final MappeableContainer RUN = new MappeableRunContainer(10, 20000);

    /**
     * A single store per test instance, since handles written in write are only meaningful to the
     * store that issued them.
     */
    final N_FactPageRamImmutableContainers store = new N_FactPageRamImmutableContainers(SCHEMA, "t", 0);

    void write(N_FactPageRoaringMetaContainerWriter writer, int memberIdx, int key, MappeableContainer c) {
        // The container is stored first, and its handle is then recorded for the member under the
        // given key, cast to char.
        writer.getForWriteMemberMeta(memberIdx).add(store.add(N_RoaringMappableContainer.serialize(c)), (char) key);
    }

    /**
     * After this, member 3 holds keys 1 and 4, and member 7 holds key 2. Passing null to toReader
     * means there is no reader to merge into.
     */
    N_FactPageRoaringMetaContainerReader writeThree() {
        var writer = new N_FactPageRoaringMetaContainerWriter(SCHEMA, 0);
        write(writer, 3, 1, ARRAY);
        write(writer, 7, 2, RUN);
        write(writer, 3, 4, BITMAP);
        return writer.toReader(null);
    }

    /**
     * The expected values alternate key and container, so the entry count is half their length;
     * for example (1, ARRAY, 4, BITMAP) expects two entries.
     */
    void assertMember(N_FactPageRoaringMetaContainerReader reader, int memberIdx, Object... expected) {
        // Passing null adds no extra mutable container to the buffer.
        var buffer = reader.getMemberMetaForRead(memberIdx).create(store, null);
        assertEquals(expected.length / 2, buffer.size());
        for (int i = 0; i < buffer.size(); i++) {
            assertEquals(expected[2 * i], (int) buffer.getKey(i));
            // The containers are compared with equals, because they come back deserialized from
            // the store rather than as the original objects.
            assertEquals(expected[2 * i + 1], buffer.getContainerAtIndex(i));
        }
    }

    @Test
    void readerHandsBackWhatTheWriterStoredAndRestores() throws IOException {
        var bytes = new ByteArrayOutputStream();
        writeThree().save(new N_BackupContext(), new S_BackupOutputStream(bytes));
        var restored = new N_FactPageRoaringMetaContainerReader(SCHEMA, 0);
        restored.restore(new N_RestoreContext(), new S_BackupInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The freshly written reader and the restored one must answer identically.
        for (var reader : new N_FactPageRoaringMetaContainerReader[] {writeThree(), restored}) {
            assertMember(reader, 3, 1, ARRAY, 4, BITMAP);
            assertMember(reader, 7, 2, RUN);
            // A member that was never written gives null rather than an empty entry.
            assertNull(reader.getMemberMetaForRead(5));
        }
    }

    @Test
    void imBufferHasTheMutableContainerLast() {
        var reader = writeThree();
        var extra = new MappeableArrayContainer(0, 2);
        // The extra container is passed in under key 6 alongside member 7's stored run container.
        var im = reader.getMemberMetaForRead(7).create(store, new N_RoaringMappableContainer((char) 6, extra));
        assertEquals(2, im.size());
        assertEquals(RUN, im.getContainerAtIndex(0));
        assertEquals(6, im.getKey(1));
        // The stored entry comes first and the extra one last, and the extra one is the very
        // instance passed in.
        assertSame(extra, im.getContainerAtIndex(1));
    }

    @Test
    void toReaderMergesIntoTheExistingReader() {
        var existing = writeThree();
        var writer = new N_FactPageRoaringMetaContainerWriter(SCHEMA, 0);
        write(writer, 3, 9, RUN);
        write(writer, 12, 0, ARRAY);
        // Member 3 gains key 9 after its existing keys 1 and 4, member 12 is new, and member 7
        // carries over unchanged from the existing reader.
        var merged = writer.toReader(existing);
        assertMember(merged, 3, 1, ARRAY, 4, BITMAP, 9, RUN);
        assertMember(merged, 7, 2, RUN);
        assertMember(merged, 12, 0, ARRAY);
    }

    @Test
    void containsMemberAnswersForTheMembersHeld() {
        var writer = new N_FactPageRoaringMetaContainerWriter(SCHEMA, 0);
        write(writer, 3, 1, ARRAY);
        assertTrue(writer.containsMember(3));
        // Member 4 was never written, so it is reported as absent.
        assertFalse(writer.containsMember(4));
    }
}
