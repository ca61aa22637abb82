/*
 * Static entry point that wraps a tuple list into an OlapTupleSet without copying it.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

public abstract class OlapSetFactory {

    protected OlapSetFactory() {
    }

    public static OlapTupleSet<OlapTuple> instance(List<OlapTuple> tuples) {
        return new OlapTupleSet<>(tuples);
    }

}
