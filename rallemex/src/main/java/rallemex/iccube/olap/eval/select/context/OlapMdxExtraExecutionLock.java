/*
 * Builds task executors for a statement's extra parallel work, reading the executors and the
 * execution permit from the statement context on each call. The statement's isCellsEvaluation
 * value picks the thread count and the run method: when false, the cell thread count with
 * executeForCellsProcessing; when true, the extra thread count with executeForExtraProcessing.
 * getParallelExecutor turns a task count and a producer into a task factory via createTasks, while
 * getParallelExecutorX runs a factory the caller supplies.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.iccube.olap.eval.select.parallel.OlapExecutableTaskExecutor;
import rallemex.iccube.olap.eval.select.parallel.OlapExecutableTaskExecutorX;
import rallemex.iccube.olap.eval.select.parallel.OlapExecutableTaskProducer;

import org.jetbrains.annotations.Nullable;

public class OlapMdxExtraExecutionLock {
	private final OlapMdxStatementExecutionContext context;

	public OlapMdxExtraExecutionLock(OlapMdxStatementExecutionContext context) {
		this.context = context;
	}

	public OlapExecutableTaskExecutor getParallelExecutor() {
		OlapMdxExecutors executors = context.getMdxExecutors();
		OlapMdxExecutionPermit permit = context.getMdxExecutionPermit();

		boolean cellsEvaluation = context.isCellsEvaluation();
		if (!cellsEvaluation) {
			return new OlapExecutableTaskExecutor() {
				@Override
				public int threadCount() {
					return executors.cellThreadCount();
				}

				@Override
				public void parallelExecution(int numberTasks, OlapExecutableTaskProducer producer) {
					// Zero or one task never reaches the executors: zero returns at once, and a
					// single task runs inline on the calling thread with id 0.
					if (numberTasks == 0) {
						return;
					}
					if (numberTasks == 1) {
						producer.execute(0);
						return;
					}

					OlapFactsCellEvaluationTaskFactory tasks = createTasks(context, numberTasks, producer);
					executors.executeForCellsProcessing(context, tasks, permit);
				}
			};
		}
		else {
			return new OlapExecutableTaskExecutor() {
				@Override
				public int threadCount() {
					return executors.extraThreadCount();
				}

				@Override
				public void parallelExecution(int numberTasks, OlapExecutableTaskProducer producer) {
					if (numberTasks == 0) {
						return;
					}
					if (numberTasks == 1) {
						producer.execute(0);
						return;
					}

					OlapFactsCellEvaluationTaskFactory tasks = createTasks(context, numberTasks, producer);
					executors.executeForExtraProcessing(context, tasks, permit);
				}
			};
		}
	}

	public OlapExecutableTaskExecutorX getParallelExecutorX() {
		OlapMdxExecutors executors = context.getMdxExecutors();
		OlapMdxExecutionPermit permit = context.getMdxExecutionPermit();

		boolean cellsEvaluation = context.isCellsEvaluation();
		if (!cellsEvaluation) {
			return new OlapExecutableTaskExecutorX() {
				@Override
				public int threadCount() {
					return executors.cellThreadCount();
				}

				@Override
				public void parallelExecution(OlapFactsCellEvaluationTaskFactory tasks) {
					executors.executeForCellsProcessing(context, tasks, permit);
				}
			};
		}
		else {
			return new OlapExecutableTaskExecutorX() {
				@Override
				public int threadCount() {
					return executors.extraThreadCount();
				}

				@Override
				public void parallelExecution(OlapFactsCellEvaluationTaskFactory tasks) {
					executors.executeForExtraProcessing(context, tasks, permit);
				}
			};
		}
	}

	/**
	 * Hands out ids 0 to numberTasks-1 in order, one per nextTask call, then null; e.g. with 3
	 * tasks it yields ids 0, 1 and 2, and null on every later call.
	 */
	private static OlapFactsCellEvaluationTaskFactory createTasks(OlapMdxStatementExecutionContext context, int numberTasks, OlapExecutableTaskProducer producer) {
		return new OlapFactsCellEvaluationTaskFactory(context) {
			int currentTask = 0;
			boolean stop = false;

			@Nullable
			@Override
			protected IOlapFactsCellEvaluationTask nextTask() {
				// The counter advances even when null is returned, so ids past the end keep being
				// rejected.
				int taskId = currentTask++;
				if (stop || taskId >= numberTasks) {
					return null;
				}

				// Only a false result writes stop, so once true it stays true.
				return () -> {
					// A producer returning false stops any further ids from being handed out,
					// while tasks already handed out still run.
					if (!producer.execute(taskId)) {
						stop = true;
					}
				};
			}
		};
	}
}
