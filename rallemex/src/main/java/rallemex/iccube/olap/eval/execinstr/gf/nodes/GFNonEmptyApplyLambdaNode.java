package rallemex.iccube.olap.eval.execinstr.gf.nodes;

/**
 * An apply-lambda call that drops the tuples whose value is empty.
 */
public interface GFNonEmptyApplyLambdaNode extends GFGenericApplyLambdaNode {
}
