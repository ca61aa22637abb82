package rallemex.common.collection;

import rallemex.common.system.CdRamUsageEstimator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * An int list kept in pages of PAGE_SIZE ints, so that growing never copies what is stored. Only
 * the last page can be shorter, after trimToSize.
 */
public class CdPaginatedIntList {

    private static final int PAGE_BITS = 10;
    private static final int PAGE_SIZE = 1 << PAGE_BITS;
    private static final long SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(new CdPaginatedIntList());

    private final ArrayList<int[]> pages = new ArrayList<>();
    private int size;

    public void add(int value) {
        int page = size >>> PAGE_BITS;
        int posInPage = size & (PAGE_SIZE - 1);
        if (page == pages.size()) {
            pages.add(new int[PAGE_SIZE]);
        } else if (posInPage == pages.get(page).length) {
            // the last page was trimmed: widen it back
            pages.set(page, Arrays.copyOf(pages.get(page), PAGE_SIZE));
        }
        pages.get(page)[posInPage] = value;
        size++;
    }

    public int getInt(int index) {
        return pages.get(index >>> PAGE_BITS)[index & (PAGE_SIZE - 1)];
    }

    public int size() {
        return size;
    }

    public void trimToSize() {
        if (!pages.isEmpty()) {
            int last = pages.size() - 1;
            int used = size - (last << PAGE_BITS);
            if (used < pages.get(last).length) {
                pages.set(last, Arrays.copyOf(pages.get(last), used));
            }
        }
        pages.trimToSize();
    }

    public long sizeOf() {
        long sizeOf = SHALLOW_SIZE_OF + CdRamUsageEstimator.shallowSizeOfEx(pages);
        for (int[] page : pages) {
            sizeOf += CdRamUsageEstimator.sizeOf(page);
        }
        return sizeOf;
    }

}
