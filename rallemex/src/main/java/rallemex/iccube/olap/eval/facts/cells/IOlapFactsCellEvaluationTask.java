/*
 * A unit of work that OlapFactsCellEvaluationTaskFactory hands out through next().
 */
package rallemex.iccube.olap.eval.facts.cells;

@FunctionalInterface
public interface IOlapFactsCellEvaluationTask {

    void execute();

}
