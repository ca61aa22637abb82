package rallemex.iccube.olap.eval.execinstr.gf.nodes;

/**
 * A function call that applies a lambda to each tuple of a set.
 */
public interface GFGenericApplyLambdaNode {

    String getLocationRange();

    String getFunctionName();

}
