package rallemex.iccube.olap.entity.set;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

public abstract class OlapSetFactory {

    private OlapSetFactory() {
    }

    public static OlapTupleSet<OlapTuple> instance(List<OlapTuple> tuples) {
        return new OlapTupleSet<>(tuples);
    }

}
