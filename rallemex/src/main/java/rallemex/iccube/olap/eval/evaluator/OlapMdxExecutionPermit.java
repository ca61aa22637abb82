package rallemex.iccube.olap.eval.evaluator;

/**
 * The right of a statement to run work on the MDX executors.
 */
public class OlapMdxExecutionPermit {
}
