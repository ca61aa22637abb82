/*
 * Owns two fixed pools of daemon threads, sized from properties: one for cell evaluation and one
 * for extra work. Both execute methods hand their factory to one helper, which starts one worker
 * per pool thread; the workers pull tasks from the shared factory until it returns null, and the
 * helper then waits for all of them.
 */
package rallemex.iccube.olap.eval.evaluator;

import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The two thread pools of MDX evaluation: one for cells processing and one for the extra work done
 * while cells are evaluated.
 */
public class OlapMdxExecutors {

    private final int cellThreadCount;
    private final int extraThreadCount;
    private final ExecutorService cellsPool;
    private final ExecutorService extraPool;

    public OlapMdxExecutors(OlapProperties properties) {
        cellThreadCount = properties.getMdxCellThreadCount();
        extraThreadCount = properties.getMdxExtraThreadCount();
        // Daemon threads let the JVM exit while these pools are still alive.
        cellsPool = Executors.newFixedThreadPool(cellThreadCount, daemon("mdx-cells"));
        extraPool = Executors.newFixedThreadPool(extraThreadCount, daemon("mdx-extra"));
    }

    private static ThreadFactory daemon(String name) {
        // Threads are named with the prefix and a counter from 0, e.g. mdx-cells-0, mdx-cells-1.
        return Thread.ofPlatform().name(name + "-", 0).daemon().factory();
    }

    public int cellThreadCount() {
        return cellThreadCount;
    }

    public int extraThreadCount() {
        return extraThreadCount;
    }

    public void executeForCellsProcessing(OlapMdxStatementExecutionContext context, OlapFactsCellEvaluationTaskFactory tasks, OlapMdxExecutionPermit permit) {
        execute(cellsPool, cellThreadCount, tasks);
    }

    public void executeForExtraProcessing(OlapMdxStatementExecutionContext context, OlapFactsCellEvaluationTaskFactory tasks, OlapMdxExecutionPermit permit) {
        execute(extraPool, extraThreadCount, tasks);
    }

    /**
     * Each thread of the pool runs tasks until the factory has none left; returns once all are
     * done and raises the first failure.
     */
    private static void execute(ExecutorService pool, int threadCount, OlapFactsCellEvaluationTaskFactory tasks) {
        List<Future<?>> workers = new ArrayList<>();
        // Submits one worker per pool thread, so the factory's next is called from several threads
        // at once.
        for (int tt = 0; tt < threadCount; tt++) {
            workers.add(pool.submit(() -> {
                // A throwing task ends only its own worker; the other workers keep draining the
                // factory.
                for (IOlapFactsCellEvaluationTask task = tasks.next(); task != null; task = tasks.next()) {
                    task.execute();
                }
            }));
        }
        // Joins the workers in submission order, keeping only the first failure while still
        // waiting on the rest.
        Throwable failure = null;
        for (Future<?> worker : workers) {
            try {
                worker.get();
            } catch (ExecutionException ex) {
                failure = failure != null ? failure : ex.getCause();
            } catch (InterruptedException ex) {
                // Sets the interrupt flag again for callers; the interruption becomes the failure
                // if none came before it.
                Thread.currentThread().interrupt();
                failure = failure != null ? failure : ex;
            }
        }
        if (failure != null) {
            // Rethrows the original cause unchanged, checked exceptions included, without wrapping
            // it.
            ExceptionUtils.rethrow(failure);
        }
    }

}
