/*
 * Checks how an alert run's outcome ends a job run. Each test builds the outcome with its success
 * or failure factory, runs it in an IcCubeSchedulerJobRunnable for job "job-1" of kind "alert",
 * and reads what was thrown and what the "scheduler" logger received. An appender added once
 * before all tests copies each event into LOGGED, and that list is emptied before each test.
 */
package rallemex.iccube.server.scheduler.runtime;

import rallemex.iccube.server.scheduler.definition.IcCubeSchedulerJobDefinition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IcCubeSchedulerAlertJobRunInfoTest {

    /**
     * What the scheduler logger received, as "LEVEL message".
     */
    private static final List<String> LOGGED = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void captureSchedulerLogger() {
        // The logger level is set to WARN so that a failed run's warning reaches the appender.
        Configurator.setLevel("scheduler", Level.WARN);
        // With no filter and no layout, the appender records each event as level, a space, then
        // the formatted message, for example "WARN alert task completed on error : ...".
        final AbstractAppender appender = new AbstractAppender("captured", null, null, false, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOGGED.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
            }
        };
        // The appender is started before it is attached to the logger.
        appender.start();
        ((Logger) LogManager.getLogger("scheduler")).addAppender(appender);
    }

    @BeforeEach
    void clearLogged() {
        // LOGGED is static and shared by every test, so clearing it keeps one test's warnings out
        // of the next test's assertions.
        LOGGED.clear();
    }

    private static void run(IcCubeSchedulerAlertJobRunInfo runInfo, boolean continueOnError) {
        // The supplier returns the prepared outcome, so run() goes straight to
        // onBusinessLogicCompleted. The kind "alert" opens the expected message and "job-1" ends
        // it.
        new IcCubeSchedulerJobRunnable(new IcCubeSchedulerJobDefinition("job-1", continueOnError), "alert", () -> runInfo).run();
    }

    private static String failedRunMessage(IcCubeSchedulerAlertJobRunInfo runInfo) {
        // With continueOnError false, a failing outcome must throw. The message is returned so the
        // test can compare it with the logged text.
        return assertThrows(IcCubeSchedulerJobRunnableException.class, () -> run(runInfo, false)).getMessage();
    }

    @Test
    void successCompletesQuietly() {
        final IcCubeSchedulerAlertJobRunInfo runInfo = IcCubeSchedulerAlertJobRunInfo.success(1L, "r1", true);
        run(runInfo, false);
        assertTrue(runInfo.isAlerted());
        assertNull(runInfo.getError());
        assertEquals(List.of(), LOGGED);
    }

    @Test
    void failureLogsAWarningAndFailsTheJob() {
        final IcCubeSchedulerAlertJobRunInfo runInfo = IcCubeSchedulerAlertJobRunInfo.failure(1L, "r1", "boom");
        final String message = failedRunMessage(runInfo);
        assertEquals("alert task completed on error : task details : job-1", message);
        assertEquals(List.of("WARN " + message), LOGGED);
        assertFalse(runInfo.isAlerted());
        assertEquals("boom", runInfo.getError());
    }

    @Test
    void pdfErrorFailsEvenASuccessAndIsReportedFirst() {
        final IcCubeSchedulerAlertJobRunInfo success = IcCubeSchedulerAlertJobRunInfo.success(1L, "r1", true);
        // A PDF error fails even a successful run. On a failed run, the PDF message replaces the
        // ordinary error message.
        success.setPdfOnError();
        assertEquals("alert task completed on PDF error : task details : job-1", failedRunMessage(success));
        final IcCubeSchedulerAlertJobRunInfo failure = IcCubeSchedulerAlertJobRunInfo.failure(1L, "r1", "boom");
        failure.setPdfOnError();
        assertEquals("alert task completed on PDF error : task details : job-1", failedRunMessage(failure));
    }

    @Test
    void continueOnErrorNeitherLogsNorThrows() {
        final IcCubeSchedulerAlertJobRunInfo pdfError = IcCubeSchedulerAlertJobRunInfo.success(1L, "r1", false);
        pdfError.setPdfOnError();
        // No assertThrows wraps this call, so any exception thrown here would fail the test.
        run(pdfError, true);
        assertEquals(List.of(), LOGGED);
    }
}
