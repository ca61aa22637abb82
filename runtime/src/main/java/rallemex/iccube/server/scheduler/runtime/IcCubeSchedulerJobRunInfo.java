package rallemex.iccube.server.scheduler.runtime;

/**
 * The outcome of one run of a job, returned by its business logic.
 */
public abstract class IcCubeSchedulerJobRunInfo {

    private final long startTimeMs;
    private final String requestUuid;

    protected IcCubeSchedulerJobRunInfo(long startTimeMs, String requestUuid) {
        this.startTimeMs = startTimeMs;
        this.requestUuid = requestUuid;
    }

    /**
     * Called by the runnable once the business logic has returned this run info.
     */
    public abstract void onBusinessLogicCompleted(IcCubeSchedulerJobRunnable runnable);

    @Override
    public String toString() {
        return "startTimeMs=" + startTimeMs + ", requestUuid=" + requestUuid;
    }

}
