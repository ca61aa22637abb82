package rallemex.iccube.cluster.node.facts;

/**
 * A group of measures whose facts a node holds.
 */
public class N_MeasureGroup {
}
