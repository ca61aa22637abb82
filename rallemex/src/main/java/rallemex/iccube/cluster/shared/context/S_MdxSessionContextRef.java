package rallemex.iccube.cluster.shared.context;

/**
 * The cluster's reference to an MDX session.
 */
public class S_MdxSessionContextRef {
}
