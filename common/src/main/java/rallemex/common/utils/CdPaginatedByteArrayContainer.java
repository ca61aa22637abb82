/*
 * Packs many small byte records into a list of large pages and returns one int handle per record.
 * The handle keeps the page index in its low pageBitPos bits and the byte offset in the high bits.
 * add appends to the last page, reuses room in an earlier page, or opens a new page, and get turns
 * a handle back into a little-endian buffer whose length comes from the record's own first two
 * bytes. currentPos holds each page's write offset in step with bytes, and trimAndFreeze shrinks
 * the pages and empties currentPos, after which add throws.
 */
package rallemex.common.utils;

import rallemex.common.system.CdRamUsageEstimator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;
import java.util.List;

public class CdPaginatedByteArrayContainer {

    /**
     * Measured on a throwaway instance, since the shallow size does not depend on the page
     * settings.
     */
    protected static final long SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(new CdPaginatedByteArrayContainer(15));

    private static final long I_SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(Integer.valueOf(42));
    private static final int TRIM_ARRAY_MIN_BYTES = 16;

    /**
     * pageSizePos bits hold the offset and the rest hold the page, e.g. pageSizePos 20 gives
     * pageBitPos 12: default pages of 1 << 20 bytes and at most 4096 pages.
     */
    protected final int pageBitPos;

    protected final ArrayList<byte[]> bytes = new ArrayList<>();
    protected final ArrayList<Integer> currentPos = new ArrayList<>();

    public CdPaginatedByteArrayContainer(int pageSizePos) {
        pageBitPos = 32 - pageSizePos;
    }

    private int getPageBitPos() {
        return pageBitPos;
    }

    private int getPageMask() {
        return (1 << pageBitPos) - 1;
    }

    private int getMaxNumberPages() {
        return getPageMask() + 1;
    }

    private int getDefaultPageSize() {
        int pageSizePos = 32 - pageBitPos;
        return 1 << pageSizePos;
    }

    public long sizeOf() {
        long size = SHALLOW_SIZE_OF;

        size += CdRamUsageEstimator.shallowSizeOfEx(bytes);
        for (byte[] bits : bytes) {
            size += CdRamUsageEstimator.sizeOf(bits);
        }
        size += CdRamUsageEstimator.shallowSizeOfEx(currentPos);
        // Each stored position is counted as one boxed Integer.
        size += currentPos.size() * I_SHALLOW_SIZE_OF;
        return size;
    }

    public void trimAndFreeze() {
        if (currentPos.isEmpty()) {
            return;
        }
        trim();
        // clearing the positions makes add() reject any further input
        currentPos.clear();
    }

    public void trim() {
        for (int i = 0; i < bytes.size(); i++) {
            byte[] array = bytes.get(i);
            Integer size = currentPos.get(i);
            // Shrinks a page only when more than 16 bytes would be freed, e.g. used 100 of 120 is
            // trimmed (116 < 120), but used 100 of 110 is kept.
            if (size + TRIM_ARRAY_MIN_BYTES < array.length) {
                bytes.set(i, CdArrayUtils.trimToSize(array, size));
            }
        }
        bytes.trimToSize();
        currentPos.trimToSize();
    }

    public int size() {
        return bytes.size();
    }

    public List<byte[]> getBytes() {
        return bytes;
    }

    public ByteBuffer get(int magicNumber) {
        int page = getPage(magicNumber);
        int posInPage = getPosInPage(magicNumber);
        byte[] array = bytes.get(page);
        // Reads the length as an unsigned 16-bit little-endian value, so at most 65535; the slice
        // spans that many bytes from the record start, including the two length bytes.
        int size = array[posInPage] & 0xff | (array[posInPage + 1] & 0xff) << 8;
        ByteBuffer buffer = ByteBuffer.wrap(array, posInPage, size).slice();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    public int add(byte[] serialize) {
        // The counts differ once trimAndFreeze has cleared the positions while pages remain, so a
        // frozen container refuses new records.
        if (currentPos.size() != bytes.size()) {
            throw new ReadOnlyBufferException();
        }
        int arraySize = serialize.length;
        int page = getPageForArray(arraySize);
        int posInPage = currentPos.get(page);
        System.arraycopy(serialize, 0, bytes.get(page), posInPage, arraySize);
        currentPos.set(page, posInPage + arraySize);
        return buildMagicNumber(page, posInPage);
    }

    private int getPageForArray(int arraySize) {
        if (currentPos.isEmpty()) {
            return newPageFor(arraySize);
        }
        Integer pos = currentPos.getLast();
        int lastPageSize = bytes.getLast().length;
        // The fast path checks only the last page; otherwise newPageFor scans every page.
        if (pos + arraySize > lastPageSize) {
            return newPageFor(arraySize);
        }
        return currentPos.size() - 1;
    }

    private int newPageFor(int arraySize) {
        int defaultPageSize = getDefaultPageSize();
        // Takes the first page that fits. A smaller page, e.g. one trimmed to 100 used bytes, can
        // be regrown to the default size if the result stays at least 16 bytes below it: 100 + 50
        // + 16 <= 1024 copies the page into a 1024-byte array.
        for (int i = 0; i < currentPos.size(); i++) {
            byte[] currentBytes = bytes.get(i);
            int pageSizeInBytes = currentBytes.length;
            int expectedSize = currentPos.get(i) + arraySize;
            if (expectedSize <= pageSizeInBytes) {
                return i;
            } else if (expectedSize + TRIM_ARRAY_MIN_BYTES <= defaultPageSize) {
                // We can extend this page to the default one.
                byte[] ar = new byte[defaultPageSize];
                System.arraycopy(currentBytes, 0, ar, 0, currentBytes.length);
                bytes.set(i, ar);
                return i;
            }
        }
        // A new page index must still fit in the low bits of a handle.
        if (bytes.size() >= getMaxNumberPages()) {
            throw new RuntimeException(getErrorInfo() + "too many pages [" + bytes.size() + " >= "
                                           + getMaxNumberPages() + "]");
        }
        // A record larger than the default page gets a page of exactly its own size.
        int newArraySize = Math.max(arraySize, defaultPageSize);
        bytes.add(new byte[newArraySize]);
        currentPos.add(0);
        return currentPos.size() - 1;
    }

    protected String getErrorInfo() {
        return "[containers] ";
    }

    public int getPage(int magicNumber) {
        return magicNumber & getPageMask();
    }

    public int getPosInPage(int magicNumber) {
        // The unsigned shift keeps offsets that reach the sign bit positive.
        return magicNumber >>> getPageBitPos();
    }

    public int buildMagicNumber(int page, int posInPage) {
        // E.g. pageBitPos 12, page 3, offset 100 gives 3 + (100 << 12) = 409603; masking with 4095
        // returns 3 and shifting right by 12 returns 100.
        return page + (posInPage << getPageBitPos());
    }

}
