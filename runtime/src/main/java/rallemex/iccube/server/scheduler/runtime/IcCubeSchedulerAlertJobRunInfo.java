/*
 * Records the outcome of one alert job run: a success carrying whether an alert fired, or a
 * failure carrying an error message. A separate PDF-error flag can be raised after construction.
 * When business logic completes, either failure mode logs a warning and throws unless the job
 * definition allows continuing on error.
 */
package rallemex.iccube.server.scheduler.runtime;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerJobDefinition;

import org.jetbrains.annotations.Nullable;

public class IcCubeSchedulerAlertJobRunInfo extends IcCubeSchedulerJobRunInfo {
    private final Kind kind;
    private final boolean alerted;
    @Nullable
    private final String error;
    /**
     * Volatile, so a setPdfOnError call made on another thread is visible when the outcome is
     * checked.
     */
    private volatile boolean pdfOnError;

    private IcCubeSchedulerAlertJobRunInfo(long startTimeMs, String requestUuid, final Kind kind, boolean alerted, @Nullable String error) {
        super(startTimeMs, requestUuid);
        this.kind = kind;
        this.alerted = alerted;
        this.error = error;
        this.pdfOnError = false;
    }

    public static IcCubeSchedulerAlertJobRunInfo success(long startTimeMs, String requestUuid, boolean alerted) {
        return new IcCubeSchedulerAlertJobRunInfo(startTimeMs, requestUuid, Kind.OK, alerted, null);
    }

    public static IcCubeSchedulerAlertJobRunInfo failure(long startTimeMs, String requestUuid, String error) {
        // A failed run is never reported as alerted.
        return new IcCubeSchedulerAlertJobRunInfo(startTimeMs, requestUuid, Kind.KO, false, error);
    }

    public boolean isOnError() {
        // Any kind other than OK counts as an error.
        return Kind.OK != this.kind;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public boolean isAlerted() {
        return alerted;
    }

    public void setPdfOnError() {
        this.pdfOnError = true;
    }

    private boolean isOnPdfError() {
        return this.pdfOnError;
    }

    @Override
    public void onBusinessLogicCompleted(final IcCubeSchedulerJobRunnable runnable) {
        final IcCubeSchedulerJobDefinition jobDefinition = runnable.getJobDefinition();
        // The PDF flag is checked separately because a successful run can still have it set.
        if (isOnError() || isOnPdfError()) {
            if (!jobDefinition.isContinueOnError()) {
                // If both conditions hold, the message names the PDF error.
                final String message = "%s task completed on %s : task details : %s".formatted(runnable.kind(), isOnPdfError() ? "PDF error" : "error", jobDefinition.getInfoForLogging());
                OlapLoggers.SCHEDULER.warn(message);
                // The exception carries the same message that was logged.
                throw new IcCubeSchedulerJobRunnableException(runnable, message);
            }
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public enum Kind {
        OK,
        KO
    }
}
