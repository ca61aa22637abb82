/*
 * Views one member's metadata record inside a shared buffer at bufferOffset as a pointable Roaring
 * array of size entries. Keys and magic numbers are decoded on each call through
 * N_RoaringMetaUtils. A container is produced by handing its magic number to
 * N_RoaringMappableContainer together with the immutable container store.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;

import org.roaringbitmap.buffer.MappeableContainer;

public class N_PointableRoaringBufferI extends N_PointableRoaringBuffer {
    private static long SHALLOW_SIZE_OF = -1;
    protected final N_FactPageImmutableContainersI iContainers;
    protected final byte[] buffer;
    protected final int bufferOffset;

    N_PointableRoaringBufferI(
        N_FactPageImmutableContainersI iContainers,
        byte[] buffer, int bufferOffset, int size) {
        super(size);
        this.iContainers = iContainers;
        this.buffer= buffer;
        this.bufferOffset = bufferOffset;
    }

    @Override
    public long sizeOf() {
        // Reports only the cached shallow size; the shared buffer is not counted here.
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }


    public int getMagicNumber(int index) {
        // Passes size as the record's entry count, which N_RoaringMetaUtils takes along with the
        // offset and index.
        return N_RoaringMetaUtils.getMagic(buffer, bufferOffset, size, index);
    }

    @Override
    protected char getKey(int index) {
        return N_RoaringMetaUtils.getKey(buffer, bufferOffset, index);
    }

    @Override
    public MappeableContainer getContainerAtIndex(int i) {
        int magicNumber = getMagicNumber(i);
        // Each call deserializes the container again; nothing is cached in this view.
        return N_RoaringMappableContainer.deserialize(iContainers, magicNumber);
    }

    @Override
    public int getSerializedSizeInBytesAtIndexForStats(int i) {
        int magicNumber = getMagicNumber(i);
        return N_RoaringMappableContainer.deserializeSerializedSizeInBytesAtIndexForStats(iContainers, magicNumber);
    }
}
