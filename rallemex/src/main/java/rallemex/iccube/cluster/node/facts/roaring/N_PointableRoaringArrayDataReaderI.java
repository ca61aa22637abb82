package rallemex.iccube.cluster.node.facts.roaring;

import org.jetbrains.annotations.Nullable;

/**
 * Creates a member's buffer over a container store; a non-null mContainer is added last.
 */
@FunctionalInterface
public interface N_PointableRoaringArrayDataReaderI {

    N_PointableRoaringBuffer create(N_FactPageImmutableContainersI iContainers,
                                    @Nullable N_RoaringMappableContainer mContainer);
}
