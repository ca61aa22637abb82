/*
 * Implements the Filter set function, which takes a set, a per-tuple condition and an optional
 * limit, and returns the set's tuples for which the condition is true. Preparation picks a
 * prepared instruction from the request's processing mode and hands it Callback::new as a factory.
 * At run time a Callback is set up by initX, gets one onScalarValue call per evaluated tuple, can
 * be polled through stopIterationOrdinal, and builds the result in onDone. The tuple list held by
 * the callback is the state those calls share.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapITuple;
import rallemex.iccube.collection.OlapITupleList;
import rallemex.iccube.collection.OlapITupleListMT;
import rallemex.iccube.collection.OlapITupleListST;
import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapGenericApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapIteratorApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.concurrent.atomic.AtomicReference;

public class OlapFilterFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Filter";
    /**
     * Two or three arguments: position 1 is the lambda whose per-tuple results reach
     * Callback.onScalarValue, and position 2, the limit, is typed VALUE instead of the inherited
     * type.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            if (pos == 2) { // for Filter() limit parameter is VALUE
                return OlapFunctionArgumentType.VALUE;
            } else {
                return super.getType(pos);
            }
        }
    };

    public OlapFilterFunction() {
        super(NAME, ARGS);
    }

    /**
     * Picks the execution strategy once, at prepare time; every branch builds callbacks through
     * Callback::new, and the last constructor argument is the limit, -1 in the no-LIMIT fallback.
     */
    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(
        IOlapPrepareContext context,
        OlapFunctionCallInstr callInstr,
        OlapInstr[] args,
        OlapPreparedInstr[] pArgs
    ) {
        if (OlapGFIteratorFunctionUtils.isLambdaWithoutLimit(context)) {
            // fall back to OlapGenericApplyLambdaPreparedInstr, no LIMIT
            // TODO also run-time check for leaf properties in lambda !!!
            return new OlapGenericApplyLambdaPreparedInstr(
                callInstr, args, this, pArgs, Callback::new, -1
            );
        } else {
            // take LIMIT into account
            int limitFromContext = // NB! returns negative value when an error or no LIMIT
                prepareLimit(context, callInstr);
            // The mode comes from per-request properties, so two requests can send the same query
            // through different branches.
            OlapProperties props = context.getRequestProperties();
            OlapFilterProcessingMode mode = props.getMdxEvalFilterProcessingMode();
            if (mode == OlapFilterProcessingMode.LAMBDA) {
                // [optionally] slow evaluation using lambda
                return new OlapGenericApplyLambdaPreparedInstr(
                    callInstr, args, this, pArgs, Callback::new, limitFromContext
                );
            } else if (mode == OlapFilterProcessingMode.ITERATOR ||
                mode == OlapFilterProcessingMode.ITERATOR_ST
            ) { // fast paged evaluation
                // ITERATOR and ITERATOR_ST both land here, and the mode is passed on to the
                // iterator instruction.
                return new OlapIteratorApplyLambdaPreparedInstr(
                    mode, Callback::new,
                    false, // Filter()
                    callInstr, args, this, pArgs, limitFromContext
                );
            } else {
                // Any other mode fails the whole prepare step instead of falling back to a default
                // strategy.
                throw new RuntimeException("internal error : unexpected Filter() processing mode [" + mode + "]");
            }
        }
    }

    /**
     * Used both for LAMBDA and ITERATOR processing modes by Filter()
     */
    static class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
        /**
         * The reference is final, but initX may swap the list it points to, so every other method
         * reads the list through get() each time.
         */
        private final AtomicReference<OlapITupleList> filtered;

        /**
         * Starts with an ST list sized by internalTupleListCount and capped by limit; initX keeps
         * it only when no explicit limit is given and the run is not parallel.
         */
        Callback(
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            int internalTupleListCount,
            int limit
        ) {
            super(functionCallInstr, functionCallArgInstrs, function, "logical_expression");
            filtered =
                new AtomicReference<>(new OlapITupleListST(
                    functionCallInstr.getLocationRange(), functionCallInstr.getFunctionName(),
                    internalTupleListCount, limit
                ));
        }

        /**
         * Copied from initX's parallel flag and passed to sort in onDone, so sorting is requested
         * only for parallel runs.
         */
        private boolean needsSorting;

        @Override
        public OlapLambdaCallbackMode processingMode() {
            return OlapLambdaCallbackMode.PARALLEL;
        }

        @Override
        public void initX(
            GFContext context, boolean parallel, OlapTupleSet set,
            GFGenericApplyLambdaNode lambdaArg,
            GFFunctionArgs args
        ) {
            needsSorting = parallel;
            // Worked out from the arguments and the current list before that list is replaced
            // below.
            int limit = OlapNonScalarEntityFunction.actualLimitForInitX(context, args, filtered.get());
            // With an explicit limit the list is always rebuilt, MT when parallel and ST
            // otherwise, so the constructor's limit is replaced by the one just computed.
            if (args.size() == 3) { // limit is explicitly specified
                if (parallel) {
                    filtered.set(new OlapITupleListMT(lambdaArg.getLocationRange(), lambdaArg.getFunctionName(),
                        context.getInternalTupleListCount(), limit));
                } else {
                    // ITERATOR && limit==explicitly specified => NOT PARALLEL !!!!!
                    filtered.set(new OlapITupleListST(lambdaArg.getLocationRange(), lambdaArg.getFunctionName(),
                        context.getInternalTupleListCount(), limit));
                }
            } else {
                // no limit specified => parallel CAN affect evaluation
                if (parallel) {
                    // Without an explicit limit only a parallel run needs a new list; a sequential
                    // run keeps the constructor's list.
                    filtered.set(new OlapITupleListMT(lambdaArg.getLocationRange(), lambdaArg.getFunctionName(),
                        context.getInternalTupleListCount(), limit));
                }
            }
        }

        @Override
        public int stopIterationOrdinal() {
            return filtered.get().stopIterationOrdinal();
        }

        @Override
        public void onScalarValue(
            GFContext context,
            int iTupleOrdinal,
            OlapTuple iTuple,
            OlapScalarEntity value
        ) {
            // A result counts only if it is an OlapAbstractScalarEntity whose native boolean form
            // is a Boolean: true adds the tuple with its ordinal, and false drops it without an
            // error.
            if (value instanceof OlapAbstractScalarEntity<?> scalar) {
                Object nativeValue = scalar.doAsJavaNativeValue(boolean.class);
                if (nativeValue instanceof Boolean flag) {
                    if (flag) {
                        filtered.get().add(new OlapITuple(iTuple, iTupleOrdinal));
                    }
                    return;
                }
            }
            // Every other result, including a native value that is not a Boolean, is reported as a
            // mismatch against the expected scalar type.
            onFunctionArgTypeMismatchError(context, "scalar", value.getFriendlyTypeName());
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            return filtered.get().sort(needsSorting);
        }
    }
}
