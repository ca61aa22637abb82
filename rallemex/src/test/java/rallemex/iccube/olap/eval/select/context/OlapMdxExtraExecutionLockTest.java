/*
 * Tests the statement's extra execution lock and the parallel executors it provides. A statement
 * grants the lock to one holder at a time. By default the lock's executor runs tasks on the
 * mdx-cells pool, and once the statement is marked as evaluating cells it runs them on the
 * mdx-extra pool. The tests check that a task returning false stops new tasks on every thread.
 * They also check that a factory-driven executor runs every task it is given and that a failing
 * task's exception reaches the caller.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.iccube.olap.eval.select.parallel.OlapExecutableTaskExecutor;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapMdxExtraExecutionLockTest {

    /**
     * Three cell threads, with the extra pool sized by the argument.
     */
    private static OlapMdxStatementExecutionContext statement(int extraThreadCount) {
        Properties properties = new Properties();
        properties.setProperty("mdxCellThreadCount", "3");
        properties.setProperty("mdxExtraThreadCount", String.valueOf(extraThreadCount));
        OlapProperties props = new OlapProperties(properties);
        return new OlapMdxStatementExecutionContext(new OlapEngineRequestContext(new M_LocalCluster(List.of())), props, new OlapMdxExecutors(props));
    }

    /**
     * Runs the tasks and records each as id@thread, where the task whose id equals falseAt returns
     * false to stop further tasks.
     */
    private static List<String> run(OlapExecutableTaskExecutor executor, int numberTasks, int falseAt) {
        List<String> ran = new CopyOnWriteArrayList<>();
        executor.parallelExecution(numberTasks, id -> {
            // Removes a trailing thread number, so mdx-cells-2 is recorded as mdx-cells.
            ran.add(id + "@" + Thread.currentThread().getName().replaceAll("-\\d+$", ""));
            return id != falseAt;
        });
        return ran;
    }

    @Test
    void parallelExecutorRunsOnThePoolOfTheStatementsPhase() {
        var statement = statement(1);
        var lock = statement.acquireMdxExtraExecutionLock();
        assertNotNull(lock);
        // While the first lock is held, a second request gets null.
        assertNull(statement.acquireMdxExtraExecutionLock());

        OlapExecutableTaskExecutor cells = lock.getParallelExecutor();
        assertEquals(3, cells.threadCount());
        assertEquals(List.of(), run(cells, 0, -1));
        // A single task runs inline on the calling thread rather than on the pool.
        assertEquals(List.of("0@" + Thread.currentThread().getName()), run(cells, 1, -1));
        List<String> ran = run(cells, 20, -1);
        assertEquals(20, ran.size());
        // All 20 tasks run on the cells pool.
        assertTrue(ran.stream().allMatch(r -> r.endsWith("@mdx-cells")), ran.toString());

        // Once cells evaluation is on, the same lock hands out the extra pool, which has one
        // thread.
        statement.setCellsEvaluation(true);
        OlapExecutableTaskExecutor extra = lock.getParallelExecutor();
        assertEquals(1, extra.threadCount());
        // The one extra thread runs the tasks in order, and task 2 returns false, so tasks 3 to 9
        // never start.
        assertEquals(List.of("0@mdx-extra", "1@mdx-extra", "2@mdx-extra"), run(extra, 10, 2));

        statement.releaseMdxExtraExecutionLock(lock);
        // Releasing the lock makes it available to the next acquire.
        assertNotNull(statement.acquireMdxExtraExecutionLock());
    }

    @Test
    void parallelExecutorXRunsEveryTaskOfTheFactoryAndRaisesTheFirstFailure() {
        var statement = statement(1);
        // The lock is built directly here, without being acquired from the statement.
        var executorX = new OlapMdxExtraExecutionLock(statement).getParallelExecutorX();
        List<Integer> ran = new CopyOnWriteArrayList<>();
        executorX.parallelExecution(new OlapFactsCellEvaluationTaskFactory(statement) {
            // next counts the tasks handed out; after five the factory returns null, which ends
            // the run.
            int next;

            @Override
            protected IOlapFactsCellEvaluationTask nextTask() {
                int id = next++;
                return id < 5 ? () -> ran.add(id) : null;
            }
        });
        assertEquals(5, ran.size());

        var failing = new OlapMdxExtraExecutionLock(statement).getParallelExecutor();
        var error = assertThrows(IllegalStateException.class, () -> failing.parallelExecution(4, id -> {
            throw new IllegalStateException("task " + id);
        }));
        // Every task throws, so which task's message surfaces is not fixed; only the prefix is
        // checked.
        assertTrue(error.getMessage().startsWith("task "));
    }

    @Test
    void aTaskReturningFalseStopsNewTasksOnEveryThread() {
        // Two extra threads, so task 0 and task 1 can run at the same time.
        var statement = statement(2);
        statement.setCellsEvaluation(true);
        OlapExecutableTaskExecutor extra = new OlapMdxExtraExecutionLock(statement).getParallelExecutor();
        AtomicReference<Thread> stopper = new AtomicReference<>();
        List<Integer> ran = new CopyOnWriteArrayList<>();
        extra.parallelExecution(10, id -> {
            ran.add(id);
            if (id == 1) {
                stopper.set(Thread.currentThread());
                return false;
            }
            // Task 0 finishes only once task 1 has returned false and its thread has gone idle.
            while (id == 0 && (stopper.get() == null || stopper.get().getState() != Thread.State.WAITING)) {
                Thread.onSpinWait();
            }
            return true;
        });
        // Sorted because the two threads may record their ids in either order. Only tasks 0 and 1
        // of the ten ever ran.
        assertEquals(List.of(0, 1), ran.stream().sorted().toList());
    }

}
