package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

/**
 * The cluster's reference to the context of one non-empty crossjoin; the cluster marks it created.
 */
public class S_FastCrossjoinContextRef {

    private volatile boolean created;

    /**
     * The reference of context; it keeps nothing of it, only whether the cluster created it.
     */
    public S_FastCrossjoinContextRef(OlapFastCrossjoinContext context) {
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated() {
        created = true;
    }

}
