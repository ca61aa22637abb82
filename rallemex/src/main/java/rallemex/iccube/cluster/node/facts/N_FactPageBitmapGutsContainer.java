/*
 * Keeps one container store per hierarchy index in an array whose slots stay null until
 * getImmutableContainers first asks for that index; subclasses supply creation, their own shallow
 * size and the restore logic. sizeOf adds this object, the slot array and every store created so
 * far. save writes the slot count and, per slot, a -1 marker or a 0 marker followed by the store's
 * own data, while restore passes the whole stream to the subclass.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.facts.roaring.N_FactPageImmutableContainersI;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import java.io.IOException;

/**
 * A fact page's bitmap guts: one immutable container store per indexing hierarchy, created on
 * first use.
 */
public abstract class N_FactPageBitmapGutsContainer<T extends N_FactPageImmutableContainersI> {
    protected final S_SchemaDef schemaDef;
    protected final String nameForStats;
    protected T[] iContainers;

    protected N_FactPageBitmapGutsContainer(S_SchemaDef schemaDef, N_MeasureGroup measureGroup, String nameForStats, T[] iContainers) {
        this.schemaDef = schemaDef;
        this.nameForStats = nameForStats;
        this.iContainers = iContainers;
    }

    protected abstract long shallowSizeOf();

    protected abstract T createImmutableContainer(int hierarchyIdx);

    /**
     * Reads what save wrote.
     */
    protected abstract void restoreImmutableContainers(N_RestoreContext context, S_BackupInputStream in) throws IOException;

    public T getImmutableContainers(int hierarchyIdx) {
        T containers = iContainers[hierarchyIdx];
        if (containers == null) {
            // The new store is kept in its slot, so later calls with the same index return the
            // same instance.
            containers = iContainers[hierarchyIdx] = createImmutableContainer(hierarchyIdx);
        }
        return containers;
    }

    public long sizeOf() {
        // The slot array is counted as header and references only; each store is added below, and
        // empty slots add nothing more.
        long size = shallowSizeOf() + CdRamUsageEstimator.shallowSizeOf(iContainers);
        for (T containers : iContainers) {
            if (containers != null) {
                size += containers.sizeOf();
            }
        }
        return size;
    }

    /**
     * Writes the slot count, then per slot -1 when empty, else 0 and the store's data.
     */
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        out.writeInt(iContainers.length);
        for (T containers : iContainers) {
            if (containers == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(0);
                containers.save(context, out);
            }
        }
    }

    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        restoreImmutableContainers(context, in);
    }
}
