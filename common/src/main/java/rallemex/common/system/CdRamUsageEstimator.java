package rallemex.common.system;

import java.util.ArrayList;

import org.apache.lucene.util.RamUsageEstimator;

/**
 * RAM usage estimates of objects and arrays; the arithmetic is Lucene's.
 */
public abstract class CdRamUsageEstimator {

    protected CdRamUsageEstimator() {}

    /**
     * The object alone, without what its fields point to. null gives 0.
     */
    public static long shallowSizeOf(Object object) {
        return RamUsageEstimator.shallowSizeOf(object);
    }

    public static long sizeOf(byte[] array) {
        return RamUsageEstimator.sizeOf(array);
    }

    public static long sizeOf(int[] array) {
        return RamUsageEstimator.sizeOf(array);
    }

    public static long sizeOf(long[] array) {
        return RamUsageEstimator.sizeOf(array);
    }

    /**
     * The list object plus its backing array of references, without the elements.
     */
    public static long shallowSizeOfEx(ArrayList<?> list) {
        return shallowSizeOf(list) + RamUsageEstimator.alignObjectSize(
            RamUsageEstimator.NUM_BYTES_ARRAY_HEADER + (long) list.size() * RamUsageEstimator.NUM_BYTES_OBJECT_REF);
    }

}
