/*
 * Tests the compressed int-to-int map, which build and compress store either as a bit list or as a
 * map. The choice depends on how densely the keys are packed. Lookups of absent keys return 0 in
 * both forms. save followed by restore keeps the form and every lookup. compress returns the
 * original map unchanged when a bit list would not pay off. restore fails on an unknown type.
 */
package rallemex.iccube.common;

import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.common.CdCompressedIntIntMap.BitList;
import rallemex.iccube.common.CdCompressedIntIntMap.MapIntInt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static rallemex.iccube.common.CdCompressedIntIntMap.BACKUP_TYPE_BIT_LIST;
import static rallemex.iccube.common.CdCompressedIntIntMap.BACKUP_TYPE_MAP;

class CdCompressedIntIntMapTest {

    /**
     * Looks up each given index in order, so a whole row of expectations can be compared with one
     * array assertion.
     */
    static int[] at(CdIntIntMapReader map, int... idx) {
        return Arrays.stream(idx).map(map::getValue).toArray();
    }

    static CdCompressedIntIntMap saveRestore(CdCompressedIntIntMap map) throws IOException {
        var bytes = new ByteArrayOutputStream();
        map.save(new N_BackupContext(), new S_BackupOutputStream(bytes));
        return CdCompressedIntIntMap.restore(new N_RestoreContext(),
            new S_BackupInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0);
    }

    /**
     * Only two of the 1000 slots are non-zero, which makes build choose the map form.
     */
    static final int[] SPARSE = new int[1000];

    static {
        SPARSE[2] = 5000;
        SPARSE[900] = 70000;
    }

    @Test
    void buildsBothFormsThatLookUpAndRestore() throws IOException {
        // Entry i of the array is stored under key 10 + i, so 7 lands at 11 and 12 at 14.
        var list = CdCompressedIntIntMap.build(0, new int[] {0, 7, 9, 0, 12}, 10);
        var map = CdCompressedIntIntMap.build(0, SPARSE, 10);
        assertEquals(BACKUP_TYPE_BIT_LIST, list.getBackupType());
        assertEquals(BACKUP_TYPE_MAP, map.getBackupType());
        // The last non-zero entry is at array index 900, so the highest key is 10 + 900 = 910.
        assertEquals(910, map.getMaxIndex());
        for (var m : new CdCompressedIntIntMap[] {list, saveRestore(list)}) {
            // Keys -1 and 15 lie outside the stored range, and keys 10 and 13 hold zeros, so all
            // four read 0.
            assertArrayEquals(new int[] {0, 0, 7, 9, 0, 12, 0}, at(m, -1, 10, 11, 12, 13, 14, 15));
        }
        for (var m : new CdCompressedIntIntMap[] {map, saveRestore(map)}) {
            // Key 2 is below the offset of 10, and key 2000 is beyond 910, so both read 0, like
            // the zero slot at 13.
            assertArrayEquals(new int[] {0, 5000, 0, 70000, 0}, at(m, 2, 12, 13, 910, 2000));
        }
    }

    @Test
    void compressKeepsTheSmallerForm() {
        var full = new MapIntInt();
        var gaps = new MapIntInt();
        var wide = new MapIntInt();
        // For k = 5..7, full gets keys 5, 6 and 7. gaps gets 5, 6 and 8, because 7 / 7 adds 1 only
        // at k = 7. wide gets keys spread 500000 apart.
        for (int k = 5; k <= 7; k++) {
            full.put(k, 95 + k);
            gaps.put(k + k / 7, 95 + k);
            wide.put(k * 500_000, k);
        }
        var fullList = CdCompressedIntIntMap.compress(full);
        var gapsList = CdCompressedIntIntMap.compress(gaps);
        assertInstanceOf(BitList.class, fullList);
        assertInstanceOf(BitList.class, gapsList);
        assertArrayEquals(new int[] {0, 100, 101, 102, 0}, at(fullList, 4, 5, 6, 7, 8));
        // In gaps, key 7 was skipped, so it reads 0 between 101 at key 6 and 102 at key 8.
        assertArrayEquals(new int[] {101, 0, 102}, at(gapsList, 6, 7, 8));
        // The wide keys span a million values, so compress keeps the map and returns the very same
        // instance.
        assertSame(wide, CdCompressedIntIntMap.compress(wide));
    }

    @Test
    void restoreRejectsAnUnknownType() {
        var in = new S_BackupInputStream(new ByteArrayInputStream(new byte[4]));
        // restore must fail with an IOException on this stream rather than return a map.
        assertThrows(IOException.class, () -> CdCompressedIntIntMap.restore(new N_RestoreContext(), in, null, 0));
    }
}
