package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public abstract class OlapGFIteratorFunctionUtils {

    protected OlapGFIteratorFunctionUtils() {
    }

    /**
     * True when the call is prepared inside another function's lambda: it is then evaluated once
     * per tuple of that function, with no limit of its own.
     */
    public static boolean isLambdaWithoutLimit(IOlapPrepareContext context) {
        return context.isPreparingLambda();
    }

}
