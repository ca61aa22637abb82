package rallemex.iccube.olap.eval.function;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * An MDX function. A call is prepared once, its arguments first, then evaluated as often as needed.
 */
public abstract class OlapFunction {

    private final String name;
    private final OlapFunctionArgs args;

    protected OlapFunction(String name, OlapFunctionArgs args) {
        this.name = name;
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public OlapFunctionArgs getArgs() {
        return args;
    }

    /**
     * Checks the argument count and prepares the arguments; a lambda argument is prepared in a
     * context that says so.
     */
    public OlapPreparedInstr prepare(IOlapPrepareContext context, OlapFunctionCallInstr callInstr) {
        OlapInstr[] argInstrs = callInstr.getArgs();
        if (argInstrs.length < args.getMin() || argInstrs.length > args.getMax()) {
            throw new OlapEvaluationException(OlapErrorCode.FUNCTION_ARGUMENT_COUNT, name + "() takes " + args.getMin()
                + " to " + args.getMax() + " arguments, not " + argInstrs.length + " (" + callInstr.getLocationRange() + ")");
        }
        IOlapPrepareContext lambdaContext = new IOlapPrepareContext() {
            @Override
            public OlapProperties getRequestProperties() {
                return context.getRequestProperties();
            }

            @Override
            public boolean isPreparingLambda() {
                return true;
            }
        };
        OlapPreparedInstr[] pArgs = new OlapPreparedInstr[argInstrs.length];
        for (int ii = 0; ii < argInstrs.length; ii++) {
            pArgs[ii] = argInstrs[ii].prepare(args.isLambda(ii) ? lambdaContext : context);
        }
        return doPrepareFunctionCall(context, callInstr, argInstrs, pArgs);
    }

    /**
     * By default the call evaluates evalForCluster on its arguments.
     */
    protected OlapPreparedInstr doPrepareFunctionCall(
        IOlapPrepareContext context,
        OlapFunctionCallInstr callInstr,
        OlapInstr[] args,
        OlapPreparedInstr[] pArgs
    ) {
        return gfContext -> evalForCluster(gfContext, new GFFunctionArgs(this, pArgs));
    }

    public abstract OlapEntity evalForCluster(GFContext context, GFFunctionArgs args);

    /**
     * Raises the error; declared as returning an entity so that callers can return its result.
     */
    public OlapEntity onFunctionError(GFContext context, OlapErrorCode errorCode, String message) {
        throw new OlapEvaluationException(errorCode, name + "() : " + message);
    }

}
