/*
 * Binds a function to the instructions of its arguments. Preparing the call passes it to
 * OlapFunction.prepare, which checks the argument count against the function's minimum and
 * maximum, prepares each argument (lambda arguments in a lambda context) and builds the
 * instruction that is evaluated. The location range only goes into error messages.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * A call of a function with its argument instructions; locationRange tells where the call stands in
 * the statement.
 */
public class OlapFunctionCallInstr implements OlapInstr {

    private final String locationRange;
    private final OlapFunction function;
    private final OlapInstr[] args;

    public OlapFunctionCallInstr(String locationRange, OlapFunction function, OlapInstr... args) {
        this.locationRange = locationRange;
        this.function = function;
        this.args = args;
    }

    public String getLocationRange() {
        return locationRange;
    }

    public String getFunctionName() {
        return function.getName();
    }

    /**
     * Returns the stored array itself, so callers share it with this instruction.
     */
    public OlapInstr[] getArgs() {
        return args;
    }

    @Override
    public OlapPreparedInstr prepare(IOlapPrepareContext context) {
        return function.prepare(context, this);
    }

}
