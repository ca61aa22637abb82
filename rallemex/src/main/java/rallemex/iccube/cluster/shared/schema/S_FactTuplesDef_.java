package rallemex.iccube.cluster.shared.schema;

import java.util.List;

/**
 * A list of tuples as sent to the cluster.
 */
public class S_FactTuplesDef_ implements S_FactTuplesDef {

    private final List<? extends S_FactTupleDef> tuples;

    public S_FactTuplesDef_(List<? extends S_FactTupleDef> tuples) {
        this.tuples = tuples;
    }

    @Override
    public List<? extends S_FactTupleDef> getTuples() {
        return tuples;
    }

}
