package rallemex.iccube.olap.index.bitmap;

/**
 * Receives the points of a bitmap walk. The defaults hand ranges and words on point by point.
 */
public interface OlapBitmapCallback {

    /**
     * Called once the walk is done without being stopped.
     */
    void onApplied();

    /**
     * Returns true to go on.
     */
    boolean onPoint(int point);

    /**
     * The points [start, endExclusive); returns true to go on.
     */
    default boolean onRange(int start, int endExclusive) {
        for (int point = start; point < endExclusive; point++) {
            if (!onPoint(point)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The set bits of word, bit i being point base + i, handed to cb. Returns true when it stopped.
     */
    default boolean onBitmap(OlapBitmapCallback cb, int base, long word) {
        for (; word != 0; word &= word - 1) {
            if (!cb.onPoint(base + Long.numberOfTrailingZeros(word))) {
                return true;
            }
        }
        return false;
    }
}
