/*
 * Provides an int list that reads 0 past its end, grows when written past its end, and reports its
 * own memory footprint. sizeOf adds the backing array's size to a shallow object size that is
 * computed once and then cached in a static field for every instance.
 */
package rallemex.common.collection;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdArrayUtils;

import it.unimi.dsi.fastutil.ints.IntArrayList;

public class CdIntArrayList extends IntArrayList implements CdIIntArrayList {

    protected static long SHALLOW_SIZE_OF = -1;

    public CdIntArrayList() {}

    public CdIntArrayList(int capacity) {
        super(capacity);
    }

    @Override
    public long sizeOf() {
        // -1 marks the cached shallow size as not yet computed; after the first call every
        // instance reuses the stored value.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += CdRamUsageEstimator.sizeOf(a);
        return size;
    }

    @Override
    public void trimToSize() {
        super.trim();
    }

    @Override
    public int getInt(int offset) {
        if (offset >= size()) {
            return 0;
        }
        return super.getInt( offset );
    }

    @Override
    public int set(int offset, int val) {
        if (offset >= size()) {
            // Extends the size to offset + 1 first so that the slot becomes valid for super.set.
            CdArrayUtils.resize(this, offset + 1);
        }
        return super.set( offset, val );
    }

    /**
     * Guarantees that the array can hold at least the indicated capacity without resizing.
     *
     * @param capacity the new minimum capacity for this array list.
     */
    @Override
    public void ensureCapacity(int capacity) {
        if (capacity > a.length) {
            // Grows to about 1.5 times plus one, or to the requested capacity if that is larger,
            // e.g. length 10 and capacity 12 gives max(16, 12) = 16.
            int newCap = Math.max(a.length * 3 / 2 + 1, capacity);
            int[] tmp = new int[newCap];
            System.arraycopy(a, 0, tmp, 0, a.length);
            a = tmp;
        }
    }

}
