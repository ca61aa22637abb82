package rallemex.iccube.server.scheduler.definition;

/**
 * The definition of a scheduled job, as far as running it needs.
 */
public class IcCubeSchedulerJobDefinition {

    private final String infoForLogging;
    private final boolean continueOnError;

    public IcCubeSchedulerJobDefinition(String infoForLogging, boolean continueOnError) {
        this.infoForLogging = infoForLogging;
        this.continueOnError = continueOnError;
    }

    /**
     * When true, a failed run is neither logged nor thrown.
     */
    public boolean isContinueOnError() {
        return continueOnError;
    }

    /**
     * Describes the job in log and error messages.
     */
    public String getInfoForLogging() {
        return infoForLogging;
    }

}
