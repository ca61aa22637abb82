package rallemex.iccube.olap.eval.exception;

/**
 * The context in which an evaluation error is raised.
 */
public interface IOlapEvaluationExceptionContext {
}
