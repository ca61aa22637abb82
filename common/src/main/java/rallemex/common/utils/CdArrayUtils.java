/*
 * Provides static array helpers: growth-length arithmetic guarded against int overflow,
 * little-endian char and int reads from byte arrays, byte array trimming, and wrappers that run
 * fastutil operations on an IntArrayList's backing array. Those wrappers work on elements()
 * directly, bounded by size() where they take a range from the list.
 */
package rallemex.common.utils;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public abstract class CdArrayUtils {

    public static final byte[] EMPTY_BYTE_ELEMENTDATA = {};

    /**
     * Normal growth never goes beyond this length; only a required minimum above it is returned
     * unchanged.
     */
    private static final int SOFT_MAX_ARRAY_LENGTH = Integer.MAX_VALUE - 8;
    private static final VarHandle INT_LE_HANDLE = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    private static final VarHandle CHAR_LE_HANDLE = MethodHandles.byteArrayViewVarHandle(char[].class, ByteOrder.LITTLE_ENDIAN);

    protected CdArrayUtils() {}

    protected static int newLength(int oldCapacity, int minCapacity) {
        // Preferred growth is half the old capacity, e.g. old 10 and min 12 gives min growth 2,
        // preferred 5, new length 15.
        return newLength(oldCapacity,
                         minCapacity - oldCapacity,
                         /* minimum growth */
                         oldCapacity >> 1
                         /* preferred growth */);
    }

    private static int newLength(int oldLength, int minGrowth, int prefGrowth) {
        // An overflowing sum turns negative, fails the range check, and is handled by hugeLength.
        int prefLength = oldLength + Math.max(minGrowth, prefGrowth); // might overflow
        if (0 < prefLength && prefLength <= SOFT_MAX_ARRAY_LENGTH) {
            return prefLength;
        } else {
            return hugeLength(oldLength, minGrowth);
        }
    }

    /**
     * Returns the soft maximum when the required minimum fits under it and the exact minimum when
     * it does not; a negative sum means the requirement exceeds the int range.
     */
    private static int hugeLength(int oldLength, int minGrowth) {
        int minLength = oldLength + minGrowth;
        if (minLength < 0) { // overflow
            throw new OutOfMemoryError("Required array length " + oldLength + " + " + minGrowth + " is too large");
        } else if (minLength <= SOFT_MAX_ARRAY_LENGTH) {
            return SOFT_MAX_ARRAY_LENGTH;
        } else {
            return minLength;
        }
    }

    /**
     * A null list yields null; a null element fails when it is unboxed.
     */
    public static int[] toIntArray(List<Integer> ints) {
        if (ints == null) {
            return null;
        }
        int[] array = new int[ints.size()];
        for (int ii = 0; ii < array.length; ii++) {
            array[ii] = ints.get(ii);
        }
        return array;
    }

    public static byte[] trimToSize(byte[] items, int size) {
        if (size < items.length) {
            // Size 0 returns the shared empty array, and a size at or above the length returns the
            // same array.
            items = (size == 0) ? EMPTY_BYTE_ELEMENTDATA : Arrays.copyOf(items, size);
        }
        return items;
    }

    public static char getChar(byte[] buffer, int pos) {
        // pos is a byte offset; two bytes are read as little-endian whatever the platform order,
        // and an out-of-range pos throws IndexOutOfBoundsException.
        return (char) CHAR_LE_HANDLE.get(buffer, pos);
    }

    public static int getInt(byte[] buffer, int pos) {
        return (int) INT_LE_HANDLE.get(buffer, pos);
    }

    public static void resize(IntArrayList list, int size) {
        // Reserves capacity first so that size() only has to move the count.
        list.ensureCapacity(size);
        list.size(size);
    }

    public static void resize(DoubleArrayList list, int size) {
        list.ensureCapacity(size);
        list.size(size);
    }

    public static int binarySearch(IntArrayList list, int value) {
        // The list must be sorted, e.g. by sort below; a missing value yields the usual negative
        // encoding of -(insertion point) - 1.
        return IntArrays.binarySearch(list.elements(), 0, list.size(), value);
    }

    public static void sort(IntArrayList list) {
        IntArrays.quickSort(list.elements(), 0, list.size());
    }

    public static int[] toNativeArray(IntArrayList list, int from, int to) {
        // from and to index the backing array directly; to must be at most size() to copy only
        // list contents.
        return Arrays.copyOfRange(list.elements(), from, to);
    }

}
