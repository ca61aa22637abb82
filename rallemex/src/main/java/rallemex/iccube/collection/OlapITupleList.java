package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

/**
 * Collects the tuples that a function keeps, at most limit of them (a negative limit means no
 * limit): the first ones in set order.
 */
public interface OlapITupleList {

    void add(OlapITuple tuple);

    int getLimit();

    /**
     * The ordinal past which no tuple can be kept any more: the iteration may stop there.
     */
    int stopIterationOrdinal();

    /**
     * The kept tuples as a set; sorted back into set order when they were added out of order.
     */
    OlapTupleSet<OlapTuple> sort(boolean needsSorting);

}
