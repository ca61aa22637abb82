package rallemex.iccube.cluster.shared.schema;

import java.util.List;

/**
 * What the cluster reads of a tuple.
 */
public interface S_FactTupleDef {

    /**
     * The keys of the tuple's members, in order; null for an All member, which matches every row.
     */
    List<String> getMemberKeys();

}
