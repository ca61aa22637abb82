/*
 * Implements the NonEmpty set function, which takes a set, an optional lambda and an optional
 * limit, and returns the tuples that the lambda evaluation keeps. Its flow is the same as
 * Filter's: preparation picks the NonEmpty lambda instruction or the paged iterator instruction
 * from the request's processing mode, and gives it Callback::new. Each Callback is configured by
 * initX, collects tuples in onScalarValue, and returns them from onDone. Its onScalarValue adds
 * every tuple it is called with, because it is expected to receive only non-null single scalar
 * results; null, two-scalar and non-scalar results throw.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapITuple;
import rallemex.iccube.collection.OlapITupleList;
import rallemex.iccube.collection.OlapITupleListMT;
import rallemex.iccube.collection.OlapITupleListST;
import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapIteratorApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapNonEmptyApplyLambdaPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNonEmptyApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import java.util.concurrent.atomic.AtomicReference;

public class OlapNonEmptyFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "NonEmpty";

    /**
     * One to three arguments: the set alone is enough, position 1 is the lambda, and position 2,
     * the limit, is typed VALUE instead of the inherited type.
     */
    public final static OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            if (pos == 2) { // limit parameter is VALUE
                return OlapFunctionArgumentType.VALUE;
            } else {
                return super.getType(pos);
            }
        }
    };

    public OlapNonEmptyFunction() {
        this(NAME);
    }

    /**
     * Lets the same implementation be registered under another function name with the same
     * argument rules.
     */
    public OlapNonEmptyFunction(String name) {
        super(name, ARGS);
    }

    /**
     * Same branching as Filter, but the lambda paths build OlapNonEmptyApplyLambdaPreparedInstr,
     * and the iterator path passes true to mark NonEmpty; the fallback passes -1 as the limit.
     */
    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(
        IOlapPrepareContext context,
        OlapFunctionCallInstr callInstr,
        OlapInstr[] args,
        OlapPreparedInstr[] pArgs
    ) {
        if (OlapGFIteratorFunctionUtils.isLambdaWithoutLimit(context)) {
            // fall back to OlapNonEmptyApplyLambdaPreparedInstr, no LIMIT
            // TODO also run-time check for leaf properties in lambda !!!
            return new OlapNonEmptyApplyLambdaPreparedInstr(
                callInstr, args, this, pArgs, Callback::new, -1
            );
        } else {
            // take LIMIT into account
            int limitFromContext = // NB! returns negative value when an error or no LIMIT
                prepareLimit(context, callInstr);
            // The mode is read per request, so the chosen branch can differ between requests for
            // the same query.
            OlapProperties props = context.getRequestProperties();
            OlapFilterProcessingMode mode = props.getMdxEvalFilterProcessingMode();
            if (mode == OlapFilterProcessingMode.LAMBDA) {
                // [optionally] slow evaluation using lambda
                return new OlapNonEmptyApplyLambdaPreparedInstr(
                    callInstr, args, this, pArgs, Callback::new, limitFromContext
                );
            } else if (mode == OlapFilterProcessingMode.ITERATOR ||
                mode == OlapFilterProcessingMode.ITERATOR_ST
            ) { // fast paged evaluation
                return new OlapIteratorApplyLambdaPreparedInstr(
                    mode, Callback::new,
                    true, // NonEmpty()
                    callInstr, args, this, pArgs, limitFromContext
                );
            } else {
                // An unknown mode aborts preparation rather than quietly choosing a strategy.
                throw new RuntimeException("internal error : unexpected NonEmpty() processing mode [" + mode + "]");
            }
        }
    }

    private static class Callback extends GFApplyLambdaCallback<GFNonEmptyApplyLambdaNode> {

        /**
         * Set in initX and handed to sort in onDone, so the collected list is sorted only after a
         * parallel run.
         */
        private boolean needsSorting;
        /**
         * The reference is final, but initX may swap the list inside it, so readers always go
         * through get().
         */
        private final AtomicReference<OlapITupleList> nonEmptyTuples;

        /**
         * The ST list built here is the one used when initX does not replace it, that is, for a
         * sequential run with no explicit limit.
         */
        Callback(
            OlapFunctionCallInstr functionCallInstr,
            OlapInstr[] functionCallArgInstrs,
            OlapFunction function,
            int internalTupleListCount,
            int limit
        ) {
            super(functionCallInstr, functionCallArgInstrs, function, "logical_expression");
            nonEmptyTuples =
                new AtomicReference<>(new OlapITupleListST(
                    functionCallInstr.getLocationRange(), functionCallInstr.getFunctionName(),
                    internalTupleListCount, limit
                ));
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            // Declares that parallel evaluation is allowed; whether a run is actually parallel
            // arrives as initX's parallel flag.
            return OlapLambdaCallbackMode.PARALLEL;
        }

        @Override
        public void initX(
            GFContext context, boolean parallel, OlapTupleSet set,
            GFNonEmptyApplyLambdaNode lambdaArg,
            GFFunctionArgs args
        ) {
            this.needsSorting = parallel;
            // Computed from the arguments and the constructor's list, and used to size whichever
            // list replaces it below.
            int limit = OlapNonScalarEntityFunction.actualLimitForInitX(context, args, nonEmptyTuples.get());
            // Three arguments means an explicit limit, so the list is always rebuilt: MT for
            // parallel runs and ST otherwise.
            if (args.size() == 3) { // limit is explicitly specified
                if (parallel) {
                    nonEmptyTuples.set(new OlapITupleListMT(lambdaArg.getLocationRange(), lambdaArg.getFunctionName(),
                        context.getInternalTupleListCount(), limit));
                } else {
                    // ITERATOR && limit==explicitly specified => NOT PARALLEL !!!!!
                    nonEmptyTuples.set(new OlapITupleListST(lambdaArg.getLocationRange(), lambdaArg.getFunctionName(),
                        context.getInternalTupleListCount(), limit));
                }
            } else {
                // no limit specified => parallel CAN affect evaluation
                if (parallel) {
                    // Without an explicit limit, only a parallel run swaps in an MT list; a
                    // sequential run keeps the constructor's ST list and its limit.
                    nonEmptyTuples.set(new OlapITupleListMT(lambdaArg.getLocationRange(), lambdaArg.getFunctionName(),
                        context.getInternalTupleListCount(), limit));
                }
            }
        }

        @Override
        public int stopIterationOrdinal() {
            // Delegates to whichever list initX left in place.
            return nonEmptyTuples.get().stopIterationOrdinal();
        }

        @Override
        public void onScalarValue(
            GFContext context,
            int iTupleOrdinal,
            OlapTuple iTuple,
            OlapScalarEntity first,
            OlapScalarEntity second
        ) {
            // A two-value scalar result is not expected here, so it is treated as an internal
            // error.
            throw new RuntimeException("internal error: non-empty function w/ multi-scalar result");
        }

        @Override
        public void onNonScalarValue(
            GFContext context,
            int iTupleOrdinal,
            OlapTuple iTuple,
            OlapEntity value
        ) {
            // A non-scalar result is likewise rejected as an internal error.
            throw new RuntimeException("internal error: non-empty function w/ non-scalar result");
        }

        @Override
        public void onScalarValue(
            GFContext context,
            int iTupleOrdinal,
            OlapTuple iTuple,
            OlapScalarEntity value
        ) {
            // An MDX null reaching this method is treated as an internal error, since the callback
            // relies on receiving only non-empty results.
            if (value.isMdxNull()) {
                throw new RuntimeException("internal error: non-empty function w/ empty result");
            }
            // Each call adds its tuple unconditionally, tagged with its ordinal so that a later
            // sort can restore set order.
            nonEmptyTuples.get().add(new OlapITuple(iTuple, iTupleOrdinal));
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // Returns the collected tuples, sorted first only when needsSorting was set by a
            // parallel initX.
            return nonEmptyTuples.get().sort(needsSorting);
        }
    }
}
