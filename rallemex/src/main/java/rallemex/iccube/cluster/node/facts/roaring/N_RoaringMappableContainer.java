package rallemex.iccube.cluster.node.facts.roaring;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.roaringbitmap.Container;
import org.roaringbitmap.buffer.MappeableArrayContainer;
import org.roaringbitmap.buffer.MappeableBitmapContainer;
import org.roaringbitmap.buffer.MappeableContainer;

/**
 * A member's mutable container with its key. Stored containers are records of the store, written
 * by serialize: a u16 total length, a type byte (ARRAY, BITMAP or RUN), the int cardinality, then
 * the library's array bytes of the container, little-endian.
 */
public class N_RoaringMappableContainer {
    static final byte ARRAY = 0;
    static final byte BITMAP = 1;
    static final byte RUN = 2;
    static final int TYPE_POS = 2;
    static final int CARDINALITY_POS = 3;
    static final int HEADER_BYTES = 7;

    private final char key;
    private final MappeableContainer container;

    public N_RoaringMappableContainer(char key, MappeableContainer container) {
        this.key = key;
        this.container = container;
    }

    public char getKey() {
        return key;
    }

    public MappeableContainer getContainerEx() {
        return container;
    }

    public static MappeableContainer deserialize(N_FactPageImmutableContainersI iContainers, int magicNumber) {
        return iContainers.getMappeableContainer(magicNumber);
    }

    public static int deserializeSerializedSizeInBytesAtIndexForStats(N_FactPageImmutableContainersI iContainers, int magicNumber) {
        return iContainers.serializedSizeInBytesAtIndexForStats(magicNumber);
    }

    /**
     * The record of a container, to add to a store. Records fit the u16 length: a bitmap
     * container's array is 8192 bytes, and the other kinds are smaller once run-optimized.
     */
    public static byte[] serialize(MappeableContainer mContainer) {
        Container container = mContainer.toContainer();
        int length = HEADER_BYTES + container.getArraySizeInBytes();
        ByteBuffer record = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        record.putChar((char) length)
              .put(mContainer instanceof MappeableArrayContainer ? ARRAY
                   : mContainer instanceof MappeableBitmapContainer ? BITMAP : RUN)
              .putInt(container.getCardinality());
        container.writeArray(record);
        return record.array();
    }
}
