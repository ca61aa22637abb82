package rallemex.iccube.cluster.node.facts.roaring;

import org.roaringbitmap.buffer.MappeableContainer;

/**
 * The keys and containers of one member's roaring bitmap, read by index.
 */
public abstract class N_PointableRoaringBuffer {

    protected final int size;

    protected N_PointableRoaringBuffer(int size) {
        this.size = size;
    }

    public int size() {
        return size;
    }

    protected abstract char getKey(int index);

    public abstract MappeableContainer getContainerAtIndex(int index);

    public abstract int getSerializedSizeInBytesAtIndexForStats(int index);

    public abstract long sizeOf();
}
