package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;

/**
 * The session a statement runs in, with the cluster's reference to it.
 */
public class OlapMdxSessionContext {

    private final S_MdxSessionContextRef clusterContextRef = new S_MdxSessionContextRef();

    public S_MdxSessionContextRef getClusterContextRef() {
        return clusterContextRef;
    }

}
