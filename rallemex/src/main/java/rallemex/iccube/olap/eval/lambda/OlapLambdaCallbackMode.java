package rallemex.iccube.olap.eval.lambda;

/**
 * How a lambda callback wants to be called: from several threads at once, or from one.
 */
public enum OlapLambdaCallbackMode {
    PARALLEL,
    SEQUENTIAL
}
