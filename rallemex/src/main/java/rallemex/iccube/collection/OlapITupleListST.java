/*
 * Keeps tuples in a list under two bounds: the function's limit, past which add silently drops
 * tuples, and internalTupleListCount, past which add fails with TUPLE_LIST_TOO_LARGE.
 * stopIterationOrdinal and sort read the same list, and OlapITupleListMT reuses these fields and
 * isFull under a lock.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Single-threaded list: tuples are added in set order, so once the limit is reached the next ones
 * are dropped.
 */
public class OlapITupleListST implements OlapITupleList {

    protected final String locationRange;
    protected final String functionName;
    protected final int internalTupleListCount;
    protected final int limit;
    protected final List<OlapITuple> tuples = new ArrayList<>();

    public OlapITupleListST(String locationRange, String functionName, int internalTupleListCount, int limit) {
        this.locationRange = locationRange;
        this.functionName = functionName;
        this.internalTupleListCount = internalTupleListCount;
        this.limit = limit;
    }

    /**
     * A negative limit is never full; a limit of 0 is full from the start, so every add is
     * dropped.
     */
    protected boolean isFull() {
        return limit >= 0 && tuples.size() >= limit;
    }

    @Override
    public void add(OlapITuple tuple) {
        if (isFull()) {
            return;
        }
        // Checked only below the limit, so it fires only when the limit exceeds this count or
        // there is no limit.
        if (tuples.size() >= internalTupleListCount) {
            throw new OlapEvaluationException(OlapErrorCode.TUPLE_LIST_TOO_LARGE,
                functionName + "() at " + locationRange + " : more than " + internalTupleListCount + " tuples");
        }
        tuples.add(tuple);
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public int stopIterationOrdinal() {
        // While not full, MAX_VALUE lets iteration run on; once full, the highest kept ordinal,
        // e.g. 7 for ordinals 2, 5, 7; -1 only with limit 0.
        return !isFull() ? Integer.MAX_VALUE : tuples.stream().mapToInt(OlapITuple::getOrdinal).max().orElse(-1);
    }

    @Override
    public OlapTupleSet<OlapTuple> sort(boolean needsSorting) {
        if (needsSorting) {
            tuples.sort(Comparator.comparingInt(OlapITuple::getOrdinal));
        }
        return OlapSetFactory.instance(tuples.stream().map(OlapITuple::getTuple).toList());
    }

}
