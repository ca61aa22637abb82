package rallemex.iccube.olap.entity.dimension;

import java.util.Collection;
import java.util.Set;

/**
 * The hierarchies of a tuple, in no order.
 */
public class OlapDimensionality {

    private final Set<String> hierarchies;

    public OlapDimensionality(Collection<String> hierarchies) {
        this.hierarchies = Set.copyOf(hierarchies);
    }

}
