package rallemex.iccube.common;

public interface IOlapCancellingContext {

    boolean isCancelling();

    /**
     * Raises an error with the message when cancelling.
     */
    void assertNotCancelling(String message);

}
