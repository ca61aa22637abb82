package rallemex.iccube.cluster.shared.schema;

import java.util.List;

/**
 * A list of tuples as the cluster reads it.
 */
public interface S_FactTuplesDef {

    List<? extends S_FactTupleDef> getTuples();

}
