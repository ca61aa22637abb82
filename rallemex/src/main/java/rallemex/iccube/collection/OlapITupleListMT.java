package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

/**
 * Thread-safe list: tuples arrive out of order, so once the limit is reached a tuple earlier in the
 * set replaces the latest one kept.
 */
public class OlapITupleListMT extends OlapITupleListST {

    public OlapITupleListMT(String locationRange, String functionName, int internalTupleListCount, int limit) {
        super(locationRange, functionName, internalTupleListCount, limit);
    }

    @Override
    public synchronized void add(OlapITuple tuple) {
        if (isFull() && limit > 0) {
            OlapITuple latest = tuples.stream().max(Comparator.comparingInt(OlapITuple::getOrdinal)).get();
            if (tuple.getOrdinal() < latest.getOrdinal()) {
                tuples.remove(latest);
            }
        }
        super.add(tuple);
    }

    @Override
    public synchronized int stopIterationOrdinal() {
        return super.stopIterationOrdinal();
    }

    @Override
    public synchronized OlapTupleSet<OlapTuple> sort(boolean needsSorting) {
        return super.sort(needsSorting);
    }

}
