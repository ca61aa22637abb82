/*
 * Pairs the prepared argument instructions of one call with their function, so that an evaluator
 * can read argument argN as an entity, a set or an int in a given GFContext. Every accessor
 * evaluates its prepared instruction again on each call; nothing is cached. toSet and toInt both
 * go through eval, so the VALUE check runs first. Each mismatch is reported through
 * function.onFunctionError with a one-based argument number.
 */
package rallemex.iccube.olap.eval.execinstr.gf.function;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

/**
 * The prepared arguments of one function call, evaluated on demand.
 */
public class GFFunctionArgs {

    private final OlapFunction function;
    private final OlapPreparedInstr[] pArgs;

    public GFFunctionArgs(OlapFunction function, OlapPreparedInstr[] pArgs) {
        this.function = function;
        this.pArgs = pArgs;
    }

    public int size() {
        return pArgs.length;
    }

    /**
     * A VALUE argument must evaluate to a scalar.
     */
    public OlapEntity eval(GFContext context, int argN) {
        OlapEntity value = pArgs[argN].eval(context);
        if (function.getArgs().getType(argN) == OlapFunctionArgumentType.VALUE && !(value instanceof OlapScalarEntity)) {
            return mismatch(context, argN, "a value", value);
        }
        return value;
    }

    /**
     * The set is held in memory whatever the flag.
     */
    public OlapTupleSet<? extends OlapTuple> toSet(GFContext context, int argN, boolean tidy) {
        OlapEntity value = eval(context, argN);
        // The cast holds only if onFunctionError returns instead of throwing, as a subclass may
        // make it do.
        return value instanceof OlapTupleSet<?> set ? set : (OlapTupleSet<?>) mismatch(context, argN, "a set", value);
    }

    public int toInt(GFContext context, int argN) {
        OlapEntity value = eval(context, argN);
        // A scalar that is not a number falls through to the mismatch; a number is truncated, so
        // 3.7 gives 3.
        if (value instanceof OlapAbstractScalarEntity<?> scalar && scalar.doAsJavaNativeValue(Number.class) instanceof Number number) {
            return number.intValue();
        }
        // -1 is reached only when onFunctionError returns instead of throwing.
        mismatch(context, argN, "a number", value);
        return -1;
    }

    private OlapEntity mismatch(GFContext context, int argN, String expected, OlapEntity actual) {
        // Arguments are counted from one in the message: argN 0 is reported as "argument 1".
        return function.onFunctionError(context, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
            "argument " + (argN + 1) + " : " + expected + " expected, not " + actual.getFriendlyTypeName());
    }

}
