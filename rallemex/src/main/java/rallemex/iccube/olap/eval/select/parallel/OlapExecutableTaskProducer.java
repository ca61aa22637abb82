package rallemex.iccube.olap.eval.select.parallel;

@FunctionalInterface
public interface OlapExecutableTaskProducer {

    /**
     * Runs task taskId; false asks that no further task be started.
     */
    boolean execute(int taskId);

}
