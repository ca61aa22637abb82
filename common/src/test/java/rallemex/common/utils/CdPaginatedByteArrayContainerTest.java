/*
 * Tests CdPaginatedByteArrayContainer, which keeps byte records in pages and hands back an int
 * handle for each: where records land, how they read back as ByteBuffers, and how trimming,
 * re-widening and freezing change the pages.
 */
package rallemex.common.utils;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdPaginatedByteArrayContainerTest {

    /**
     * A record of the given total length: its u16 little-endian length, then fill bytes.
     */
    private static byte[] record(int length, int fill) {
        final byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) fill);
        // The length goes in low byte first and is cut to 16 bits, so test records stay under
        // 65536 bytes.
        bytes[0] = (byte) length;
        bytes[1] = (byte) (length >> 8);
        return bytes;
    }

    private static void assertRecord(byte[] expected, CdPaginatedByteArrayContainer container, int magic) {
        final ByteBuffer buffer = container.get(magic);
        // The buffer's remaining bytes must equal the whole record, length prefix included.
        final byte[] actual = new byte[buffer.remaining()];
        buffer.get(actual);
        assertArrayEquals(expected, actual);
    }

    @Test
    void storesRecordsInPagesAndGetsThemBackByMagic() {
        // pages of 64 bytes
        final CdPaginatedByteArrayContainer container = new CdPaginatedByteArrayContainer(6);
        final byte[] r1 = record(10, 1);
        final byte[] big = record(300, 2);
        final byte[] r3 = record(10, 3);
        final int m1 = container.add(r1);
        // larger than a page: gets a page of its own size
        final int m2 = container.add(big);
        // first fit: back in the first page, after r1
        final int m3 = container.add(r3);
        // Two pages: the 64-byte first page holding r1 and r3, and a 300-byte page for big alone.
        assertEquals(2, container.size());
        assertEquals(300, container.getBytes().get(1).length);
        assertEquals(0, container.getPage(m3));
        assertEquals(10, container.getPosInPage(m3));
        assertRecord(r1, container, m1);
        assertRecord(big, container, m2);
        assertRecord(r3, container, m3);

        final long sizeOf = container.sizeOf();
        container.trim();
        // Trimming cuts page 0 to its 20 used bytes, r1 and r3.
        assertEquals(20, container.getBytes().get(0).length);
        assertTrue(container.sizeOf() < sizeOf);
        // a trimmed page is widened again when the record and 16 bytes of slack fit a page
        final byte[] r4 = record(10, 4);
        final int m4 = container.add(r4);
        // Page 0 had 44 of 64 bytes free, room for r4's 10 plus 16 of slack, so it is widened back
        // to full size.
        assertEquals(64, container.getBytes().get(0).length);
        // Records stored before the widening still read back through their old handles.
        assertRecord(r3, container, m3);
        assertRecord(r4, container, m4);

        container.trimAndFreeze();
        assertThrows(ReadOnlyBufferException.class, () -> container.add(r1));
        assertRecord(r4, container, m4);
    }

    @Test
    void freezingAnEmptyContainerLeavesItWritable() {
        final CdPaginatedByteArrayContainer container = new CdPaginatedByteArrayContainer(15);
        container.trimAndFreeze();
        final byte[] r1 = record(4, 1);
        assertRecord(r1, container, container.add(r1));
    }
}
