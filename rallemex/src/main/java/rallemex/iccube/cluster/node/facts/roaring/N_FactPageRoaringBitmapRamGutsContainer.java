/*
 * Specializes the bitmap guts container so that each indexing hierarchy's immutable containers are
 * held in an N_FactPageRamImmutableContainers. There is one array slot per hierarchy, and the
 * constructor sizes the array from the schema's indexing hierarchy array size. Per-hierarchy
 * stores are created on demand through createImmutableContainer and are rebuilt from a backup
 * stream in restoreImmutableContainers.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import java.io.IOException;

public class N_FactPageRoaringBitmapRamGutsContainer extends N_FactPageBitmapGutsContainer<N_FactPageRamImmutableContainers> {
    /**
     * Shallow size cached for every instance of this class; -1 means it has not been measured yet.
     */
    private static long SHALLOW_SIZE_OF = -1;

    public N_FactPageRoaringBitmapRamGutsContainer(S_SchemaDef schemaDef, N_MeasureGroup measureGroup, String nameForStats) {
        super(schemaDef, measureGroup, nameForStats, new N_FactPageRamImmutableContainers[schemaDef.getIndexingHierarchyArraySize()]);
    }

    @Override
    protected long shallowSizeOf() {
        // Only the first call measures; later calls reuse the static cache, because the shallow
        // layout is the same for every instance.
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    protected N_FactPageRamImmutableContainers createImmutableContainer(int hierarchyIdx) {
        return new N_FactPageRamImmutableContainers(schemaDef, nameForStats, hierarchyIdx);
    }

    @Override
    protected void restoreImmutableContainers(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // The stream stores the slot count first, so the restored array may differ in length from
        // the one sized in the constructor.
        iContainers = new N_FactPageRamImmutableContainers[in.readInt()];
        for (int hh = 0; hh < iContainers.length; hh++) {
            // On cancel the loop returns early, and every later slot stays null.
            if (context.isCancelling()) return;

            int marker = in.readInt();
            // A marker of -1 means the slot was empty when saved; the slot stays null and nothing
            // more is read for it.
            if (marker != -1) {
                var containers = iContainers[hh] = new N_FactPageRamImmutableContainers(schemaDef, nameForStats, hh);
                containers.restore(context, in);
            }
        }
    }
}
