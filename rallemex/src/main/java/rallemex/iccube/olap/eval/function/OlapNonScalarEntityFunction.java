package rallemex.iccube.olap.eval.function;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.collection.OlapITupleList;
import rallemex.iccube.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.instr.OlapConstantInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/**
 * A function whose result is a set. Its optional third argument is a limit on the tuples kept.
 */
public abstract class OlapNonScalarEntityFunction extends OlapFunction {

    protected OlapNonScalarEntityFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * Functions that prepare their own evaluation never come here.
     */
    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        throw new CdShouldNotBeHereProgrammingException(getName() + "() has no direct evaluation");
    }

    /**
     * The third argument when it is a numeric constant, else -1.
     */
    protected int prepareLimit(IOlapPrepareContext context, OlapFunctionCallInstr callInstr) {
        if (callInstr.getArgs().length > 2 && callInstr.getArgs()[2] instanceof OlapConstantInstr constant
            && constant.getValue() instanceof OlapAbstractScalarEntity<?> scalar
            && scalar.doAsJavaNativeValue(Number.class) instanceof Number limit) {
            return limit.intValue();
        }
        return -1;
    }

    /**
     * The third argument's value when given, else the list's limit.
     */
    public static int actualLimitForInitX(GFContext context, GFFunctionArgs args, OlapITupleList list) {
        return args.size() == 3 ? args.toInt(context, 2) : list.getLimit();
    }

}
