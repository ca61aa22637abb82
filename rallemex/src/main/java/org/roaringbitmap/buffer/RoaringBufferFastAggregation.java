/*
 * Intersects several immutable Roaring bitmaps and streams the result into an OlapBitmapCallback
 * rather than building a new bitmap. The intersection walks the 16-bit high keys of the bitmap
 * with the fewest containers and lines up matching containers in the others. Each surviving
 * container is handed to forEach, which sends its values as single points, 64-bit words or value
 * ranges, depending on the container type. A callback returning false stops the walk early and
 * makes the aggregation return false. QuickForCjNonEmpty precomputes a key lookup table for one
 * fixed bitmap so it can be intersected cheaply with many others.
 */
package org.roaringbitmap.buffer;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

import java.nio.CharBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public abstract class RoaringBufferFastAggregation {

    private RoaringBufferFastAggregation() {
        // utility class
    }

    /**
     * Varargs entry point that forwards to the array form with the arguments swapped.
     */
    public static boolean and(OlapBitmapCallback cb, ImmutableRoaringBitmap... bitmaps) {
        return and(bitmaps, cb);
    }

    /**
     * Returns true and calls onApplied only when the whole intersection was visited; an early stop
     * by the callback returns false and onApplied is not called.
     */
    public static boolean and(ImmutableRoaringBitmap[] bitmaps, OlapBitmapCallback cb) {
        if (workShyAnd_New(bitmaps, cb)) {
            cb.onApplied();
            return true;
        }
        return false;
    }

    /**
     * Both ends of the walk matter: returning true means every common key was visited or none
     * remain, and returning false means forEach was told to stop.
     */
    private static boolean workShyAnd_New(ImmutableRoaringBitmap[] bitmaps, OlapBitmapCallback cb) {
        // This test runs before sorting, so it checks the caller's first bitmap; an empty array or
        // empty first bitmap visits nothing and counts as done.
        if (bitmaps.length == 0 || bitmaps[0].isEmpty()) {
            return true;
        }
        // The caller's array is reordered in place so that index 0 holds the bitmap with the
        // fewest containers, which then drives the outer loop.
        Arrays.sort(bitmaps, Comparator.comparingInt(x -> x.highLowContainer.size()));
        int numBitmaps = bitmaps.length;
        // One cursor per bitmap, starting at 0 and only moving forward, because keys are visited
        // in ascending order.
        int[] containersPos = new int[bitmaps.length];
        PointableRoaringArray firstContainer = bitmaps[0].highLowContainer;
        for (int firstI = 0; firstI < firstContainer.size(); firstI++) {
            char currentKey = firstContainer.getKeyAtIndex(firstI);
            boolean andOnContainer = true;
            for (int j = 1; j < numBitmaps; ++j) {
                final PointableRoaringArray containerJ = bitmaps[j].highLowContainer;
                // The cursor minus one is passed so the search can land on the cursor's own
                // position; for the first key it starts from index 0.
                final int posJ = containerJ.advanceUntil(currentKey, containersPos[j] - 1);
                // No key at or above currentKey remains in this bitmap, so no later key of the
                // first bitmap can match either.
                if (posJ == containerJ.size()) {
                    return true;
                }
                containersPos[j] = posJ;
                final char keyJ = containerJ.getKeyAtIndex(posJ);
                // Bitmap j skipped past currentKey, so the first bitmap jumps ahead to its first
                // key at or above keyJ. The decrement cancels the loop's increment, and the next
                // pass then re-checks that key against every bitmap.
                if (keyJ != currentKey) {
                    firstI = firstContainer.advanceUntil(keyJ, firstI);
                    if (firstI >= firstContainer.size()) {
                        return true;
                    }
                    andOnContainer = false;
                    firstI--;
                    break;
                }
            }
            if (andOnContainer) {
                // The clone lets iand work in place without changing the first bitmap's own
                // container.
                MappeableContainer c = firstContainer.getContainerAtIndex(firstI).clone();
                for (int i = 1; i < numBitmaps; i++) {
                    MappeableContainer temp =
                            c.iand(bitmaps[i].highLowContainer.getContainerAtIndex(containersPos[i]));
                    // Once the running intersection is empty, the remaining containers cannot
                    // refill it, so this key is skipped.
                    if (temp.isEmpty()) {
                        c = null;
                        break;
                    }
                    c = temp;
                }
                if (c != null && !forEach(currentKey, c, cb)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the full intersection as a mutable copy of the bitmap with fewer containers, ANDed
     * with the other, then visits each resulting container in key order.
     */
    private static boolean naive_and(ImmutableRoaringBitmap bitmap1,
                                     ImmutableRoaringBitmap bitmap2,
                                     OlapBitmapCallback cb) {
        final MutableRoaringBitmap answer;
        if (bitmap1.highLowContainer.size() <= bitmap2.highLowContainer.size()) {
            answer = bitmap1.toMutableRoaringBitmap();
            answer.and(bitmap2);
        } else {
            answer = bitmap2.toMutableRoaringBitmap();
            answer.and(bitmap1);
        }
        PointableRoaringArray hl = answer.highLowContainer;
        int size = hl.size();
        for (int i = 0; i < size; i++) {
            if (!forEach(hl.getKeyAtIndex(i), hl.getContainerAtIndex(i), cb)) {
                return false;
            }
        }
        return true;
    }

    // Workshy aggregation, conjunction, leads to cheap evaluation. Bitmaps are accessed
    // in-place.
    private static boolean workShyAnd(ImmutableRoaringBitmap[] bitmaps, OlapBitmapCallback cb) {
        // The caller's array is reordered in place, as in workShyAnd_New.
        Arrays.sort(bitmaps, Comparator.comparingInt(x -> x.highLowContainer.size()));
        int[] indexed = new int[bitmaps.length];
        PointableRoaringArray smallContainer = bitmaps[0].highLowContainer;
        int smallContainerSize = smallContainer.size();
        int i, j;
        for (i = 0; i < smallContainerSize; ++i) {
            char key2 = smallContainer.getKeyAtIndex(i);
            int index = -1;
            for (j = 1; j < bitmaps.length; ++j) {
                PointableRoaringArray jContainer = bitmaps[j].highLowContainer;
                index = jContainer.getIndex(key2);
                if (index >= 0) {
                    indexed[j] = index;
                } else { // don't see the key
                    int insertPos = -index - 1;
                    if (insertPos >= jContainer.size()) { // beyond end of container
                        return true; // we are done at this point
                    }
                    char nextKey = jContainer.getKeyAtIndex(insertPos);
                    i = smallContainer.advanceUntil(nextKey, i)
                            - 1; // -1 because the outer loop increments
                    break; // from for j

                }

            }
            // A non-negative index here means the inner loop ran to the end, so every other bitmap
            // holds key2.
            if (index >= 0) {
                MappeableContainer c1 = smallContainer.getContainerAtIndex(i);
                MappeableContainer res = null;
                boolean resIsEmpty = false;
                for (int j1 = 1; j1 < indexed.length; ++j1) { // we always skip the min. size
                                                              // container
                    final int indexJ = indexed[j1];
                    final MappeableContainer cont = bitmaps[j1].highLowContainer.getContainerAtIndex(indexJ);
                    if (res == null) {
                        res = c1.and(cont);
                    } else {
                        res = res.and(cont);
                    }
                    resIsEmpty = res.isEmpty();
                    if (resIsEmpty) {
                        break;
                    }
                }
                if (!resIsEmpty) {
                    // The result container is passed through repairAfterLazy before its values are
                    // visited.
                    res = res.repairAfterLazy();
                    if (!forEach(key2, res, cb)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The key supplies the upper 16 bits of each value; for example, key 3 with low value 5 gives
     * 3 << 16 | 5 = 196613.
     */
    private static boolean forEach(char key, MappeableContainer container, OlapBitmapCallback cb) {
        int high = key << 16;
        if (container instanceof MappeableBitmapContainer) {
            return forEachBitmapContainer(cb, (MappeableBitmapContainer) container, high);
        } else if (container instanceof MappeableRunContainer) {
            return forEachRunContainer(cb, (MappeableRunContainer) container, high);
        } else if (container instanceof MappeableArrayContainer) {
            return forEachArrayContainer(cb, (MappeableArrayContainer) container, high);
        } else {
            // Only bitmap, run and array containers are handled; any other container class throws.
            throw new CdShouldNotBeHereProgrammingException(container.getClass().getName());
        }
    }

    private static boolean forEachArrayContainer(OlapBitmapCallback cb, MappeableArrayContainer arrayContainer, int high) {
        CharBuffer content = arrayContainer.content;
        int cardinality = arrayContainer.cardinality;
        // When the buffer wraps a plain array, the array is read directly; other buffers are read
        // with get(k). Either way, only the first cardinality entries are values.
        if (BufferUtil.isBackedBySimpleArray(content)) {
            final char[] c = content.array();
            for (int k = 0; k < cardinality; k++) {
                if (!cb.onPoint(high | (c[k] & 0xFFFF))) {
                    return false;
                }
            }
        } else {
            for (int k = 0; k < cardinality; k++) {
                if (!cb.onPoint(high | (content.get(k) & 0xFFFF))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean forEachBitmapContainer(OlapBitmapCallback cb, MappeableBitmapContainer bitmapContainer, int high) {
        LongBuffer bitmap = bitmapContainer.bitmap;
        if (BufferUtil.isBackedBySimpleArray(bitmap)) {
            final long[] b = bitmap.array();
            for (int x = 0; x < b.length; x++) {
                long w = b[x];
                // Word x holds low values x*64 to x*64+63, so x << 6 is the first value it covers;
                // for example, word 2 starts at 128.
                if (cb.onBitmap(cb, high | (x << 6), w)) {
                    return false;
                }
            }
        } else {
            int l = bitmap.limit();
            for (int x = 0; x < l; x++) {
                long w = bitmap.get(x);
                if (cb.onBitmap(cb, high | (x << 6), w)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean forEachRunContainer(OlapBitmapCallback cb, MappeableRunContainer runContainer, int high) {
        for (int i = 0; i < runContainer.numberOfRuns(); ++i) {
            int start = high | runContainer.getValue(i);
            // A run covers getLength(i)+1 values, so end is one past the last value; value 10 with
            // length 4 gives the range 10 to 15, covering 10 through 14.
            int end = start + runContainer.getLength(i) + 1;
            if (!cb.onRange(start, end)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Quick intersection of a fixed bitmap with other bitmaps; the containers of the
     * fixed bitmap are looked up directly by key.
     */
    public static class QuickForCjNonEmpty {

        /**
         * Indexed by key minus minKey; a null slot means the fixed bitmap has no container for
         * that key.
         */
        private final Integer[] containerIndices;
        private final MappeableContainer[] containers;
        private final int minKey;

        /**
         * b1 must have at least one container; with none, maxKey stays -1 and the table length
         * would be negative.
         */
        public QuickForCjNonEmpty(ImmutableRoaringBitmap b1) {
            int maxKey = -1;
            int _minKey = Integer.MAX_VALUE;

            Map<Character, Integer> indices = new HashMap<>();
            for (int index1 = 0; index1 < b1.highLowContainer.size(); ++index1) {
                char key = b1.highLowContainer.getKeyAtIndex(index1);
                indices.put(key, index1);
                maxKey = Math.max(maxKey, key);
                _minKey = Math.min(_minKey, key);
            }

            minKey = _minKey;
            // For keys 5, 7 and 9, the table has length 5, and slots 0, 2 and 4 hold container
            // indices 0, 1 and 2.
            containerIndices = new Integer[maxKey - minKey + 1];
            containers = new MappeableContainer[b1.highLowContainer.size()];

            for (Map.Entry<Character, Integer> entry : indices.entrySet()) {
                int key = entry.getKey() - minKey;
                Integer index = entry.getValue();

                containerIndices[key] = index;
                containers[index] = b1.highLowContainer.getContainerAtIndex(index);
            }
        }

        public boolean and(ImmutableRoaringBitmap b2, OlapBitmapCallback cb) {
            for (int index2 = 0; index2 < b2.highLowContainer.size(); ++index2) {
                char key2 = b2.highLowContainer.getKeyAtIndex(index2);
                // Keys of b2 below minKey give a negative offset, and keys above b1's largest key
                // overrun the table; both are treated as absent.
                int containerIndex = key2 - minKey;
                Integer index1 =
                        containerIndex >= containerIndices.length || containerIndex < 0 ?
                                null : // There can be keys present in b2 & absent in b1
                                containerIndices[containerIndex];
                if (index1 != null) {
                    MappeableContainer c1 = containers[index1];
                    MappeableContainer c2 = b2.highLowContainer.getContainerAtIndex(index2);
                    // A new container is built for each common key, so the fixed bitmap's
                    // containers are read but not changed.
                    MappeableContainer and = c1.and(c2);
                    if (!and.isEmpty()) {
                        and = and.repairAfterLazy();
                        if (!forEach(key2, and, cb)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }
}
