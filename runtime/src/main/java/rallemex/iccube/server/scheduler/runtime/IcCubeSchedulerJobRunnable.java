package rallemex.iccube.server.scheduler.runtime;

import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerJobDefinition;

import java.util.function.Supplier;

/**
 * One run of a scheduled job: its business logic, handed in by the scheduler, then the
 * completion of the run info that the logic returned.
 */
public class IcCubeSchedulerJobRunnable implements Runnable {

    private final IcCubeSchedulerJobDefinition jobDefinition;
    private final String kind;
    private final Supplier<IcCubeSchedulerJobRunInfo> businessLogic;

    public IcCubeSchedulerJobRunnable(IcCubeSchedulerJobDefinition jobDefinition, String kind, Supplier<IcCubeSchedulerJobRunInfo> businessLogic) {
        this.jobDefinition = jobDefinition;
        this.kind = kind;
        this.businessLogic = businessLogic;
    }

    public IcCubeSchedulerJobDefinition getJobDefinition() {
        return jobDefinition;
    }

    /**
     * The kind of job, for example "alert"; it opens the messages of a failed run.
     */
    public String kind() {
        return kind;
    }

    @Override
    public void run() {
        final IcCubeSchedulerJobRunInfo runInfo = businessLogic.get();
        runInfo.onBusinessLogicCompleted(this);
    }

}
