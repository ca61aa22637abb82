package rallemex.iccube.cluster.node.facts.sparse;

import rallemex.common.system.CdRamUsageEstimator;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class N_IntObjectHashMap<V> extends Int2ObjectOpenHashMap<V> {

    /**
     * The map and its tables; withValues adds the shallow size of each value.
     */
    public long sizeOf(boolean withValues) {
        long size = CdRamUsageEstimator.shallowSizeOf(this) + CdRamUsageEstimator.sizeOf(key)
                + CdRamUsageEstimator.shallowSizeOf(value);
        if (withValues) {
            for (V v : values()) {
                size += CdRamUsageEstimator.shallowSizeOf(v);
            }
        }
        return size;
    }
}
