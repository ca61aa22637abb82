/*
 * Tests CdArrayList's growth on set, defaults for out-of-range reads, null slots skipped by
 * forEach, and sorting in parallel.
 */
package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CdArrayListTest {

    @Test
    void growsOnSetReadsDefaultPastEndAndSkipsNullSlots() {
        final CdArrayList<String> list = new CdArrayList<>();
        // Setting index 3 on an empty list grows it to size 4, leaving slots 0 to 2 empty, and
        // returns the value just set.
        assertEquals("d", list.set(3, "d"));
        assertEquals(4, list.size());
        assertEquals("x", list.getExtra(4, "x"));
        assertEquals("x", list.getExtra(-1, "x"));
        assertEquals("b1", list.setIfAbsent(1, i -> "b" + i));
        assertEquals("b1", list.setIfAbsent(1, i -> "other"));
        list.addIfNotPresent("d");
        list.addIfNotPresent("e");
        final List<String> seen = new ArrayList<>();
        list.forEach(seen::add);
        assertEquals(List.of("b1", "d", "e"), seen);
        assertEquals(5, list.size());
    }

    @Test
    void parallelSortSortsLargeLists() {
        final CdArrayList<Integer> list = new CdArrayList<>();
        for (int i = 0; i < 10_000; i++) {
            // 7919 shares no factor with 10000, so this yields each of 0 to 9999 exactly once, out
            // of order.
            list.add((i * 7919) % 10_000);
        }
        list.parallelSort(Comparator.reverseOrder());
        for (int i = 0; i < 10_000; i++) {
            assertEquals(9_999 - i, list.get(i));
        }
    }
}
