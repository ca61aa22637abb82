/*
 * Interns dimensionalities by hierarchy list.
 */
package rallemex.iccube.olap.entity.tuple.dimensionality;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one shared OlapTupleDimensionality per list of hierarchies.
 */
public class OlapTupleDimensionalityCache {

    private final ConcurrentHashMap<List<String>, OlapTupleDimensionality> cache = new ConcurrentHashMap<>();

    public OlapTupleDimensionality instance(List<String> hierarchies) {
        // Copies the key so later changes by the caller cannot alter the map; computeIfAbsent
        // builds at most one instance per list, even under concurrent calls.
        return cache.computeIfAbsent(List.copyOf(hierarchies), OlapTupleDimensionality::new);
    }

}
