package rallemex.iccube.olap.eval.select.parallel;

/**
 * Runs numbered tasks in parallel and returns once they are done.
 */
public interface OlapExecutableTaskExecutor {

    int threadCount();

    void parallelExecution(int numberTasks, OlapExecutableTaskProducer producer);

}
