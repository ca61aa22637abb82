package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;

/**
 * Hands the non-empty values of the lambda to the callback, tuple after tuple on the caller's
 * thread.
 */
public class OlapNonEmptyApplyLambdaPreparedInstr extends OlapIteratorApplyLambdaPreparedInstr {

    public OlapNonEmptyApplyLambdaPreparedInstr(OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapFunction function,
                                                OlapPreparedInstr[] pArgs, CallbackFactory callbackFactory, int limit) {
        super(OlapFilterProcessingMode.LAMBDA, callbackFactory, true, callInstr, args, function, pArgs, limit);
    }

}
