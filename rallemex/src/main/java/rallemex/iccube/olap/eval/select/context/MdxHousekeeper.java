package rallemex.iccube.olap.eval.select.context;

/**
 * Cleans up what a statement left behind, once the statement ends.
 */
@FunctionalInterface
public interface MdxHousekeeper {

    void cleanup();

}
