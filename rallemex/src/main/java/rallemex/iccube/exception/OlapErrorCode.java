/*
 * Error categories that OlapEvaluationException carries and puts before its message.
 */
package rallemex.iccube.exception;

public enum OlapErrorCode {
    SET_SIZE_MISMATCH,
    FUNCTION_ARGUMENT_COUNT,
    FUNCTION_ARGUMENT_TYPE_MISMATCH,
    TUPLE_LIST_TOO_LARGE,
    STATEMENT_CANCELLED
}
