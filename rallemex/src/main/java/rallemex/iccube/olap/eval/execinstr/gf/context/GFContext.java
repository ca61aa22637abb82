package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import org.jetbrains.annotations.Nullable;

/**
 * The context an instruction is evaluated in: its statement and, inside a lambda, the current
 * tuple. It never changes, so that lambdas can run in parallel, each with its own.
 */
public class GFContext implements IOlapEvaluationExceptionContext {

    private final OlapMdxStatementExecutionContext statementContext;
    @Nullable
    private final OlapTuple currentTuple;

    public GFContext(OlapMdxStatementExecutionContext statementContext) {
        this(statementContext, null);
    }

    private GFContext(OlapMdxStatementExecutionContext statementContext, @Nullable OlapTuple currentTuple) {
        this.statementContext = statementContext;
        this.currentTuple = currentTuple;
    }

    /**
     * The same context with the tuple as the current one.
     */
    public GFContext forTuple(OlapTuple tuple) {
        return new GFContext(statementContext, tuple);
    }

    @Nullable
    public OlapTuple getCurrentTuple() {
        return currentTuple;
    }

    public OlapMdxStatementExecutionContext getStatementContext() {
        return statementContext;
    }

    public int getInternalTupleListCount() {
        return statementContext.getRequestProperties().getInternalTupleListCount();
    }

    public int getInternalTupleListCountCJ() {
        return statementContext.getRequestProperties().getInternalTupleListCountCJ();
    }

    public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
        return statementContext.getTupleDimensionalityCache();
    }

}
