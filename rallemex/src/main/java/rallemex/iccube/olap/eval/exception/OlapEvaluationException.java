/*
 * Unchecked evaluation error that carries an error code.
 */
package rallemex.iccube.olap.eval.exception;

import rallemex.iccube.exception.OlapErrorCode;

/**
 * An MDX evaluation error.
 */
public class OlapEvaluationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final OlapErrorCode errorCode;

    public OlapEvaluationException(OlapErrorCode errorCode, String message) {
        // The code comes first in the message, e.g. "TUPLE_LIST_TOO_LARGE : Filter() at ...", so
        // it shows up in logs without a call to getErrorCode.
        super(errorCode + " : " + message);
        this.errorCode = errorCode;
    }

    public OlapErrorCode getErrorCode() {
        return errorCode;
    }

}
