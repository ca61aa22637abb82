package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * What the nodes know of a cube's schema.
 */
public class S_SchemaDef {

    private final int indexingHierarchyArraySize;

    public S_SchemaDef(int indexingHierarchyArraySize) {
        this.indexingHierarchyArraySize = indexingHierarchyArraySize;
    }

    /**
     * The size of arrays indexed by an indexing hierarchy's index.
     */
    public int getIndexingHierarchyArraySize() {
        return indexingHierarchyArraySize;
    }

    public OlapDimensionality toDimensionality(OlapTupleDimensionality tupleDimensionality) {
        return new OlapDimensionality(tupleDimensionality.getHierarchies());
    }
}
