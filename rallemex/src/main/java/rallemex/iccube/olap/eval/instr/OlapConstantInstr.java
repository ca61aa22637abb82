package rallemex.iccube.olap.eval.instr;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * An instruction whose value is known when it is parsed, such as a literal.
 */
public class OlapConstantInstr implements OlapInstr {

    private final OlapEntity value;

    public OlapConstantInstr(OlapEntity value) {
        this.value = value;
    }

    public OlapEntity getValue() {
        return value;
    }

    @Override
    public OlapPreparedInstr prepare(IOlapPrepareContext context) {
        return gfContext -> value;
    }

}
