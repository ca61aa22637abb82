package rallemex.iccube.olap.eval.instr;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * An instruction of a parsed MDX expression.
 */
@FunctionalInterface
public interface OlapInstr {

    OlapPreparedInstr prepare(IOlapPrepareContext context);

}
