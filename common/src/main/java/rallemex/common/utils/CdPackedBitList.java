/*
 * Packs ints into a long array, each as its offset from minValue in bitWidth bits, so one value
 * can straddle two adjacent words. The range constructor derives the width and array length from
 * minValue and maxValue, while the other adopts a given array as it is. getInt and set both find a
 * value at bit index * bitWidth and cut it to width with mask().
 */
package rallemex.common.utils;

import org.apache.lucene.util.RamUsageEstimator;

/**
 * A fixed-size list of ints, each stored as (value - minValue) in bitWidth bits of a long array.
 */
public class CdPackedBitList {

    protected final long[] data;
    protected final int minValue;
    protected final int bitWidth;
    protected final int size;

    public CdPackedBitList(int count, int minValue, int maxValue) {
        this(new long[wordCount(count, bitWidth(minValue, maxValue))], minValue, bitWidth(minValue, maxValue), count);
    }

    public CdPackedBitList(long[] data, int minValue, int bitWidth, int size) {
        this.data = data;
        this.minValue = minValue;
        this.bitWidth = bitWidth;
        this.size = size;
    }

    /**
     * The RAM that a list of count values between minValue and maxValue takes.
     */
    public static long estimatedSizeBytes(int count, int minValue, int maxValue) {
        return RamUsageEstimator.alignObjectSize(
            RamUsageEstimator.NUM_BYTES_ARRAY_HEADER + (long) Long.BYTES * wordCount(count, bitWidth(minValue, maxValue)));
    }

    private static int bitWidth(int minValue, int maxValue) {
        // The span is taken in long so it cannot overflow int, with at least one bit when min
        // equals max; e.g. 3 to 10 gives span 7, three bits.
        return Math.max(1, 64 - Long.numberOfLeadingZeros((long) maxValue - minValue));
    }

    private static int wordCount(int count, int bitWidth) {
        return (int) (((long) Math.max(count, 0) * bitWidth + 63) >>> 6);
    }

    public int size() {
        return size;
    }

    public int getInt(int index) {
        long bitPos = (long) index * bitWidth;
        int word = (int) (bitPos >>> 6);
        int shift = (int) (bitPos & 63);
        long bits = data[word] >>> shift;
        // A value crossing a word boundary takes its high bits from the next word; e.g. width 3 at
        // index 21 has bitPos 63, one bit here and two from data[word + 1].
        if (shift + bitWidth > 64) {
            bits |= data[word + 1] << (64 - shift);
        }
        return (int) ((bits & mask()) + minValue);
    }

    public void set(int index, int value) {
        long bits = ((long) value - minValue) & mask();
        long bitPos = (long) index * bitWidth;
        int word = (int) (bitPos >>> 6);
        int shift = (int) (bitPos & 63);
        data[word] = data[word] & ~(mask() << shift) | bits << shift;
        if (shift + bitWidth > 64) {
            int high = 64 - shift;
            data[word + 1] = data[word + 1] & ~(mask() >>> high) | bits >>> high;
        }
    }

    private long mask() {
        return bitWidth == 64 ? -1L : (1L << bitWidth) - 1;
    }

}
