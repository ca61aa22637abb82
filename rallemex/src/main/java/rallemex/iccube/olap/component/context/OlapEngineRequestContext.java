package rallemex.iccube.olap.component.context;

import rallemex.iccube.cluster.master.local.M_LocalCluster;

/**
 * The engine's side of a request: the cluster that holds the facts.
 */
public class OlapEngineRequestContext {

    private final M_LocalCluster cluster;

    public OlapEngineRequestContext(M_LocalCluster cluster) {
        this.cluster = cluster;
    }

    public M_LocalCluster getCluster() {
        return cluster;
    }

}
