/*
 * Checks that CdIntArrayList reads 0 past its end and that set far beyond the end grows the list
 * with zeros.
 */
package rallemex.common.collection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdIntArrayListTest {

    @Test
    void readsZeroPastEndAndGrowsZeroFilledOnSet() {
        final CdIntArrayList list = new CdIntArrayList();
        list.add(5);
        assertEquals(0, list.getInt(1));
        // set returns 0 for index 1000, a slot that did not exist before.
        assertEquals(0, list.set(1000, 9));
        assertEquals(1001, list.size());
        assertEquals(5, list.getInt(0));
        assertEquals(0, list.getInt(500));
        assertEquals(9, list.getInt(1000));
        // the backing array now holds at least 1001 ints
        assertTrue(list.sizeOf() >= 4 * 1001);
    }
}
