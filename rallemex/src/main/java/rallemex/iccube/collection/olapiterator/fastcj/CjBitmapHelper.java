package rallemex.iccube.collection.olapiterator.fastcj;

import org.roaringbitmap.RoaringBitmap;

/**
 * The bitmaps a non-empty crossjoin exchanges with the cluster, over positions in its tuple lists.
 */
public class CjBitmapHelper {

    /**
     * The positions of a tuple list that are not empty.
     */
    public record CjBitmap(RoaringBitmap positions) {
    }

    /**
     * The positions of one tuple list still possible.
     */
    public record CjTupleListReducer(int tupleListIndex, RoaringBitmap positions) {
    }

}
