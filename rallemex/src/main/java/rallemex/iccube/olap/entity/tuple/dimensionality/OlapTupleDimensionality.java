package rallemex.iccube.olap.entity.tuple.dimensionality;

import java.util.List;

/**
 * The hierarchies of a tuple, in order. Instances are shared through OlapTupleDimensionalityCache.
 */
public class OlapTupleDimensionality {

    private final List<String> hierarchies;

    OlapTupleDimensionality(List<String> hierarchies) {
        this.hierarchies = List.copyOf(hierarchies);
    }

    public List<String> getHierarchies() {
        return hierarchies;
    }

}
