package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNonEmptyApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.OlapMdxExtraExecutionLock;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.parallel.OlapExecutableTaskExecutor;

/**
 * Applies the lambda (the second argument) to each tuple of the set (the first argument) and hands
 * each value to a callback, which gives the result. Without a lambda, the value is the tuple's own
 * cell value. ITERATOR runs pages of tuples in parallel when the callback allows it, no limit is
 * given and the statement grants an extra execution lock; the other modes run on the caller's
 * thread.
 */
public class OlapIteratorApplyLambdaPreparedInstr implements OlapPreparedInstr, GFNonEmptyApplyLambdaNode {

    /**
     * Fits the constructor of a callback; the instruction is the node its callback is initialised
     * with.
     */
    @FunctionalInterface
    public interface CallbackFactory {
        GFApplyLambdaCallback<? super OlapIteratorApplyLambdaPreparedInstr> create(
            OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function,
            int internalTupleListCount, int limit);
    }

    private final OlapFilterProcessingMode mode;
    private final CallbackFactory callbackFactory;
    private final boolean nonEmpty;
    private final OlapFunctionCallInstr callInstr;
    private final OlapInstr[] args;
    private final OlapFunction function;
    private final OlapPreparedInstr[] pArgs;
    private final int limit;

    /**
     * nonEmpty: the empty values never reach the callback.
     */
    public OlapIteratorApplyLambdaPreparedInstr(OlapFilterProcessingMode mode, CallbackFactory callbackFactory, boolean nonEmpty,
                                                OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapFunction function,
                                                OlapPreparedInstr[] pArgs, int limit) {
        this.mode = mode;
        this.callbackFactory = callbackFactory;
        this.nonEmpty = nonEmpty;
        this.callInstr = callInstr;
        this.args = args;
        this.function = function;
        this.pArgs = pArgs;
        this.limit = limit;
    }

    @Override
    public String getLocationRange() {
        return callInstr.getLocationRange();
    }

    @Override
    public String getFunctionName() {
        return callInstr.getFunctionName();
    }

    @Override
    public OlapEntity eval(GFContext context) {
        GFFunctionArgs fArgs = new GFFunctionArgs(function, pArgs);
        OlapTupleSet<? extends OlapTuple> set = fArgs.toSet(context, 0, false);
        var callback = callbackFactory.create(callInstr, args, function, context.getInternalTupleListCount(), limit);
        OlapMdxStatementExecutionContext statement = context.getStatementContext();
        OlapMdxExtraExecutionLock lock = mode == OlapFilterProcessingMode.ITERATOR && fArgs.size() < 3
            && callback.processingMode() == OlapLambdaCallbackMode.PARALLEL ? statement.acquireMdxExtraExecutionLock() : null;
        try {
            callback.initX(context, lock != null, set, this, fArgs);
            if (lock == null) {
                apply(context, callback, set, 0, set.size());
            } else {
                OlapExecutableTaskExecutor executor = lock.getParallelExecutor();
                int pageSize = Math.max(1, (set.size() + executor.threadCount() - 1) / executor.threadCount());
                executor.parallelExecution((set.size() + pageSize - 1) / pageSize,
                    page -> apply(context, callback, set, page * pageSize, Math.min(set.size(), (page + 1) * pageSize)));
            }
            return callback.onDone(context);
        } finally {
            if (lock != null) {
                statement.releaseMdxExtraExecutionLock(lock);
            }
        }
    }

    /**
     * Applies the lambda to the tuples [from, to) in order; false once past the callback's stop.
     */
    private boolean apply(GFContext context, GFApplyLambdaCallback<?> callback, OlapTupleSet<? extends OlapTuple> set, int from, int to) {
        for (int ordinal = from; ordinal < to; ordinal++) {
            if (ordinal > callback.stopIterationOrdinal()) {
                return false;
            }
            OlapTuple tuple = set.get(ordinal);
            OlapEntity value = pArgs.length > 1
                ? pArgs[1].eval(context.forTuple(tuple))
                : context.getStatementContext().getRequestContext().getCluster().getTupleValue(tuple);
            if (!(value instanceof OlapScalarEntity scalar)) {
                callback.onNonScalarValue(context, ordinal, tuple, value);
            } else if (!nonEmpty || !scalar.isMdxNull()) {
                callback.onScalarValue(context, ordinal, tuple, scalar);
            }
        }
        return true;
    }

}
