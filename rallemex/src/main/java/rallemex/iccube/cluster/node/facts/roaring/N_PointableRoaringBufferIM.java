/*
 * Extends the buffer view with one extra trailing entry backed by a mutable container, so size is
 * one more than the stored record's count. Index size - 1 serves that container's key and data,
 * and lower indexes fall back to the stored record.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;

import org.roaringbitmap.buffer.MappeableContainer;

public class N_PointableRoaringBufferIM extends N_PointableRoaringBufferI {
    private static long SHALLOW_SIZE_OF = -1;
    private final N_RoaringMappableContainer mContainer;

    N_PointableRoaringBufferIM(
        N_FactPageImmutableContainersI iContainers,
        byte[] buffer, int bufferOffset,
        int size, N_RoaringMappableContainer mContainer) {
        // The stored record holds size entries, and the one added here is the mutable container.
        super(iContainers, buffer, bufferOffset, size + 1);
        this.mContainer = mContainer;
    }

    @Override
    public long sizeOf() {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    @Override
    protected char getKey(int index) {
        // The mutable container comes last; for example, a record of 3 entries gives size 4, and
        // index 3 is mContainer.
        if (index == size - 1) {
            return mContainer.getKey();
        } else {
            return super.getKey(index);
        }
    }

    @Override
    public MappeableContainer getContainerAtIndex(int index) {
        if (index == size - 1) {
            return mContainer.getContainerEx();
        } else {
            // Passes the stored record's count, size - 1, as the entry count N_RoaringMetaUtils
            // takes, rather than the enlarged size.
            int magicNumber = N_RoaringMetaUtils.getMagic(buffer, bufferOffset, size - 1, index);
            return N_RoaringMappableContainer.deserialize(iContainers, magicNumber);
        }
    }

    @Override
    public int getSerializedSizeInBytesAtIndexForStats(int index) {
        if (index == size - 1) {
            // The size here comes from the mutable container's own serialization, not from the
            // immutable store.
            return this.mContainer.getContainerEx().serializedSizeInBytes();
        } else {
            int magicNumber = N_RoaringMetaUtils.getMagic(buffer, bufferOffset, size - 1, index);
            return N_RoaringMappableContainer.deserializeSerializedSizeInBytesAtIndexForStats(iContainers, magicNumber);
        }
    }
}
