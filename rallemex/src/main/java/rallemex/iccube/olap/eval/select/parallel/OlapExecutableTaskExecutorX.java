package rallemex.iccube.olap.eval.select.parallel;

import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;

/**
 * Runs the tasks of a factory in parallel and returns once they are done.
 */
public interface OlapExecutableTaskExecutorX {

    int threadCount();

    void parallelExecution(OlapFactsCellEvaluationTaskFactory tasks);

}
