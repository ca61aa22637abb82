package rallemex.iccube.olap.eval.facts.cells;

import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Hands out the tasks of a statement, one at a time, to the threads that run them.
 */
public abstract class OlapFactsCellEvaluationTaskFactory {

    /**
     * The tasks belong to the statement of context.
     */
    protected OlapFactsCellEvaluationTaskFactory(OlapMdxStatementExecutionContext context) {
    }

    /**
     * Null when there is no task left.
     */
    @Nullable
    public final synchronized IOlapFactsCellEvaluationTask next() {
        return nextTask();
    }

    /**
     * Called under the factory's lock.
     */
    @Nullable
    protected abstract IOlapFactsCellEvaluationTask nextTask();

}
