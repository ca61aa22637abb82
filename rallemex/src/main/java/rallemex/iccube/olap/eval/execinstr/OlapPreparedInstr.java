package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

/**
 * A prepared instruction, evaluated as many times as needed.
 */
@FunctionalInterface
public interface OlapPreparedInstr {

    OlapEntity eval(GFContext context);

}
