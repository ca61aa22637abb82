/*
 * Keeps one hierarchy's roaring containers as serialized records in the inherited byte pages and
 * rebuilds a container whenever its handle is looked up. getMappeableContainer reads type and
 * cardinality from the record header and wraps the rest as little-endian char or long views. save
 * writes the raw pages; restore appends them back in order.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.utils.CdPaginatedByteArrayContainer;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.roaringbitmap.buffer.MappeableArrayContainer;
import org.roaringbitmap.buffer.MappeableBitmapContainer;
import org.roaringbitmap.buffer.MappeableContainer;
import org.roaringbitmap.buffer.MappeableRunContainer;

import static rallemex.iccube.cluster.node.facts.roaring.N_RoaringMappableContainer.ARRAY;
import static rallemex.iccube.cluster.node.facts.roaring.N_RoaringMappableContainer.BITMAP;
import static rallemex.iccube.cluster.node.facts.roaring.N_RoaringMappableContainer.CARDINALITY_POS;
import static rallemex.iccube.cluster.node.facts.roaring.N_RoaringMappableContainer.HEADER_BYTES;
import static rallemex.iccube.cluster.node.facts.roaring.N_RoaringMappableContainer.TYPE_POS;

/**
 * In-RAM store of one hierarchy's containers, as records written by
 * N_RoaringMappableContainer.serialize, in pages of 64 KB. Containers read back are views over the
 * page bytes.
 */
public class N_FactPageRamImmutableContainers extends CdPaginatedByteArrayContainer implements N_FactPageImmutableContainersI {
    private static final int PAGE_SIZE_POS = 16;
    private final String nameForStats;
    private final int hierarchyIdx;

    public N_FactPageRamImmutableContainers(S_SchemaDef schemaDef, String nameForStats, int hierarchyIdx) {
        super(PAGE_SIZE_POS);
        this.nameForStats = nameForStats;
        this.hierarchyIdx = hierarchyIdx;
    }

    @Override
    public MappeableContainer getMappeableContainer(int magicNumber) {
        ByteBuffer record = get(magicNumber);
        int cardinality = record.getInt(CARDINALITY_POS);
        // Slicing after the header starts the view at the container bytes; order is set after
        // slicing because a slice is big-endian.
        ByteBuffer data = record.position(HEADER_BYTES).slice().order(ByteOrder.LITTLE_ENDIAN);
        // The type byte is read by absolute index, so the moved position does not matter; any
        // other type is read as runs, whose char view starts past the leading u16 run count.
        return switch (record.get(TYPE_POS)) {
            case ARRAY -> new MappeableArrayContainer(data.asCharBuffer(), cardinality);
            case BITMAP -> new MappeableBitmapContainer(data.asLongBuffer(), cardinality);
            // the run count leads the runs
            default -> new MappeableRunContainer(
                data.position(Character.BYTES).slice().order(ByteOrder.LITTLE_ENDIAN).asCharBuffer(), data.getChar(0));
        };
    }

    /**
     * The record's length in the store.
     */
    @Override
    public int serializedSizeInBytesAtIndexForStats(int magicNumber) {
        // The limit is the whole record length, header included; e.g. an array record of three
        // values is 7 + 3 * 2 = 13 bytes.
        return get(magicNumber).limit();
    }

    /**
     * Writes the page count, then each page's length and bytes.
     */
    @Override
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Each page is written at its current array length, so a trimmed page takes only its used
        // bytes.
        out.writeInt(bytes.size());
        for (byte[] page : bytes) {
            out.writeInt(page.length);
            out.writeBytes(page);
        }
    }

    /**
     * Reads the pages that save wrote into this empty store, which is then frozen.
     */
    @Override
    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        // Pages are appended after any already held, so the store must start empty for handles to
        // point where they did before the save.
        for (int pages = in.readInt(); pages > 0; pages--) {
            byte[] page = new byte[in.readInt()];
            in.readBytes(page);
            bytes.add(page);
        }
    }

    @Override
    protected String getErrorInfo() {
        return "[" + nameForStats + " h:" + hierarchyIdx + "] ";
    }
}
