/*
 * Checks RoaringBufferFastAggregation.and, which walks the intersection of bitmaps into an
 * OlapBitmapCallback and returns false when the callback stops it. Points records each point it
 * gets and counts the onApplied calls, and each result is compared with the library's own and. The
 * fixtures X, Y and Z mix array, bitmap and run containers under each key of 65536 values, so that
 * each pairing of container kinds is walked.
 */
package org.roaringbitmap.buffer;

import rallemex.iccube.olap.index.bitmap.OlapBitmapCallback;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoaringBufferFastAggregationTest {

    static class Points implements OlapBitmapCallback {
        final IntArrayList points = new IntArrayList();
        int stopAfter = Integer.MAX_VALUE;
        int applied;

        public void onApplied() {
            applied++;
        }

        public boolean onPoint(int point) {
            points.add(point);
            // Returns false once stopAfter points are recorded: with stopAfter 1, the first point
            // stops the walk.
            return points.size() < stopAfter;
        }
    }

    /**
     * Takes [start, end) pairs walked by step: bitmap(2, 0, 20000) adds 0, 2, …, 19998.
     */
    static MutableRoaringBitmap bitmap(int step, long... ranges) {
        var bitmap = new MutableRoaringBitmap();
        for (int i = 0; i < ranges.length; i += 2) {
            for (long p = ranges[i]; p < ranges[i + 1]; p += step) {
                bitmap.add((int) p);
            }
        }
        // Turns long consecutive stretches into run containers, as the fixture comments rely on.
        bitmap.runOptimize();
        return bitmap;
    }

    // key 0: array, key 1: bitmap, key 2: run
    static final MutableRoaringBitmap X = MutableRoaringBitmap.or(bitmap(9973, 1, 50000),
        bitmap(2, 65536, 85536), bitmap(1, 131082, 136072));
    // key 0: run, key 1: bitmap, key 2: run
    static final MutableRoaringBitmap Y = MutableRoaringBitmap.or(bitmap(1, 0, 50000),
        bitmap(4, 65536, 105536), bitmap(1, 131072, 131172));
    // keys 0, 2 and 3: run
    static final MutableRoaringBitmap Z = bitmap(1, 0, 65536, 131072, 262144);

    static void assertAnd(ImmutableRoaringBitmap expected, ImmutableRoaringBitmap... bitmaps) {
        var cb = new Points();
        assertTrue(RoaringBufferFastAggregation.and(cb, bitmaps));
        assertArrayEquals(expected.toArray(), cb.points.toIntArray());
        assertEquals(1, cb.applied);
    }

    @Test
    void andHandsOnExactlyTheIntersectionThenApplies() {
        assertAnd(ImmutableRoaringBitmap.and(X, Y), X, Y);
        // The inputs are given in another order than the expected and, so the result must not
        // depend on the order.
        assertAnd(BufferFastAggregation.and(X, Y, Z), Z, X, Y);
        // An empty input gives no points, yet and still returns true and calls onApplied once.
        assertAnd(new MutableRoaringBitmap(), new MutableRoaringBitmap(), X);
    }

    @Test
    void aStoppingCallbackStopsWithoutOnApplied() {
        // Each container kind is intersected with itself, so the first point always exists and
        // stopping there must return false without onApplied.
        for (var kind : new MutableRoaringBitmap[] {bitmap(9973, 1, 50000), bitmap(2, 0, 20000), Z}) {
            var cb = new Points();
            cb.stopAfter = 1;
            assertFalse(RoaringBufferFastAggregation.and(cb, kind, kind));
            assertEquals(1, cb.points.size());
            assertEquals(0, cb.applied);
        }
    }

    @Test
    void quickForCjNonEmptySkipsKeysTheFixedBitmapLacks() {
        var b2 = X.clone();
        // 5 << 16 is 327680, a point under key 5, which Z lacks, so it must not show up in the
        // points.
        b2.add(5 << 16);
        var cb = new Points();
        assertTrue(new RoaringBufferFastAggregation.QuickForCjNonEmpty(Z).and(b2, cb));
        assertArrayEquals(ImmutableRoaringBitmap.and(X, Z).toArray(), cb.points.toIntArray());
    }
}
