package rallemex.iccube.cluster.shared.schema;

import java.util.List;

/**
 * A copy of a tuple's member keys, as sent to the cluster.
 */
public class S_FactTupleDef_ implements S_FactTupleDef {

    private final List<String> memberKeys;

    public S_FactTupleDef_(S_FactTupleDef tuple) {
        this.memberKeys = tuple.getMemberKeys();
    }

    @Override
    public List<String> getMemberKeys() {
        return memberKeys;
    }

}
