package rallemex.iccube.olap.eval.function;

/**
 * The arguments a function takes: how many, and how each is evaluated.
 */
public class OlapFunctionArgs {

    private final int min;
    private final int max;

    public OlapFunctionArgs(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /**
     * A lambda argument is evaluated once per tuple, not once per call.
     */
    public boolean isLambda(int pos) {
        return false;
    }

    public OlapFunctionArgumentType getType(int pos) {
        return OlapFunctionArgumentType.ENTITY;
    }

}
