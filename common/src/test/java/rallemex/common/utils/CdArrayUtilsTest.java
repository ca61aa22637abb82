/*
 * Exercises CdArrayUtils on byte arrays and fastutil IntArrayLists: little-endian reads,
 * conversion, trimming, resizing, sorting, binary search and range copies.
 */
package rallemex.common.utils;

import java.util.List;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CdArrayUtilsTest {

    @Test
    void readsLittleEndianAtAnyOffsetButNotPastTheEnd() {
        final byte[] bytes = {1, 2, 3, 4, 5};
        // Offset 1 reads byte 2 low and byte 3 high, giving 0x0302.
        assertEquals(0x0302, CdArrayUtils.getChar(bytes, 1));
        assertEquals(0x05040302, CdArrayUtils.getInt(bytes, 1));
        // An int at offset 2 would need bytes 2 to 5, one past the five-byte array.
        assertThrows(IndexOutOfBoundsException.class, () -> CdArrayUtils.getInt(bytes, 2));
    }

    @Test
    void convertsTrimsAndResizes() {
        assertArrayEquals(new int[]{3, 1}, CdArrayUtils.toIntArray(List.of(3, 1)));
        final byte[] bytes = {1, 2, 3};
        assertSame(bytes, CdArrayUtils.trimToSize(bytes, 3));
        assertArrayEquals(new byte[]{1, 2}, CdArrayUtils.trimToSize(bytes, 2));
        assertSame(CdArrayUtils.EMPTY_BYTE_ELEMENTDATA, CdArrayUtils.trimToSize(bytes, 0));
        final IntArrayList list = IntArrayList.of(7, 8);
        CdArrayUtils.resize(list, 4);
        assertEquals(IntArrayList.of(7, 8, 0, 0), list);
    }

    @Test
    void sortsAndSearchesTheUsedPart() {
        // Capacity 100 with four elements checks that sorting and searching stay within size, not
        // the whole backing array.
        final IntArrayList list = new IntArrayList(100);
        list.addAll(IntArrayList.of(9, 2, 5, 7));
        CdArrayUtils.sort(list);
        assertEquals(IntArrayList.of(2, 5, 7, 9), list);
        assertEquals(2, CdArrayUtils.binarySearch(list, 7));
        // 8 is absent and belongs at index 3, so the result is -(3 + 1) = -4.
        assertEquals(-4, CdArrayUtils.binarySearch(list, 8));
        assertArrayEquals(new int[]{5, 7}, CdArrayUtils.toNativeArray(list, 1, 3));
    }
}
