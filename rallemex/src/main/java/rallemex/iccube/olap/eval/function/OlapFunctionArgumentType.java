package rallemex.iccube.olap.eval.function;

/**
 * How an argument is taken: ENTITY as it evaluates, VALUE as a plain scalar.
 */
public enum OlapFunctionArgumentType {
    ENTITY,
    VALUE
}
