package rallemex.iccube.cluster.shared.context;

/**
 * The cluster's reference to an MDX statement.
 */
public class S_MdxStatementRequestContextRef {
}
