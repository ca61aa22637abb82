/*
 * Defines the sink an apply-lambda evaluation feeds: after initX, each tuple's lambda value
 * arrives through onScalarValue, or through the two-scalar or non-scalar overloads when it is not
 * a single scalar, and onDone then gives the function's result. Subclasses supply the mode, the
 * stop ordinal, the scalar handling and the result. The base keeps the call instruction, the
 * function and the lambda argument's name to build type-mismatch errors, which both default
 * overloads raise through function.onFunctionError.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.lambda.OlapLambdaCallbackMode;

/**
 * Receives the lambda's value at each tuple of the set, then gives the function's result.
 */
public abstract class GFApplyLambdaCallback<N> {

    protected final OlapFunctionCallInstr functionCallInstr;
    protected final OlapFunction function;
    /**
     * Used only to name the argument in mismatch messages.
     */
    private final String lambdaArgName;

    protected GFApplyLambdaCallback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs,
                                    OlapFunction function, String lambdaArgName) {
        this.functionCallInstr = functionCallInstr;
        this.function = function;
        this.lambdaArgName = lambdaArgName;
    }

    public abstract OlapLambdaCallbackMode processingMode();

    /**
     * Called once before the first value; parallel tells whether values may come from several
     * threads, out of set order.
     */
    public abstract void initX(GFContext context, boolean parallel, OlapTupleSet<?> set, N lambdaArg, GFFunctionArgs args);

    /**
     * The iteration stops past this ordinal.
     */
    public abstract int stopIterationOrdinal();

    public abstract void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value);

    /**
     * The default rejects a pair of scalars as a "multi-scalar"; a subclass that accepts pairs
     * must override this.
     */
    public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity first, OlapScalarEntity second) {
        onFunctionArgTypeMismatchError(context, "scalar", "multi-scalar");
    }

    /**
     * The message takes value's friendly type name, so value must not be null here.
     */
    public void onNonScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapEntity value) {
        onFunctionArgTypeMismatchError(context, "scalar", value.getFriendlyTypeName());
    }

    public abstract OlapEntity onDone(GFContext context);

    /**
     * With the base OlapFunction this throws, giving for example "f() : argument x : scalar
     * expected, not set (range)".
     */
    protected void onFunctionArgTypeMismatchError(GFContext context, String expected, String actual) {
        function.onFunctionError(context, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, "argument " + lambdaArgName
            + " : " + expected + " expected, not " + actual + " (" + functionCallInstr.getLocationRange() + ")");
    }

}
