package rallemex.iccube.server.scheduler.runtime;

/**
 * Fails a job run. The message names the job; the runnable is the job that failed.
 */
public class IcCubeSchedulerJobRunnableException extends RuntimeException {

    public IcCubeSchedulerJobRunnableException(IcCubeSchedulerJobRunnable runnable, String message) {
        super(message);
    }

}
