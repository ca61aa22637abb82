package rallemex.iccube.cluster.node.facts.roaring;

/**
 * Records that a member's container of the given key is stored under magicNumber.
 */
@FunctionalInterface
public interface N_PointableRoaringArrayDataWriterI {

    void add(int magicNumber, char key);
}
