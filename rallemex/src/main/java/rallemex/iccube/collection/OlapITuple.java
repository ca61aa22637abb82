package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

/**
 * A tuple with its ordinal in the set it comes from.
 */
public class OlapITuple {

    private final OlapTuple tuple;
    private final int ordinal;

    public OlapITuple(OlapTuple tuple, int ordinal) {
        this.tuple = tuple;
        this.ordinal = ordinal;
    }

    public OlapTuple getTuple() {
        return tuple;
    }

    public int getOrdinal() {
        return ordinal;
    }

}
