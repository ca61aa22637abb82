/*
 * Holds, for one hierarchy, a read-only packed byte buffer of per-member Roaring metadata, plus a
 * compressed map from member index to each record's start offset in that buffer. Each record built
 * here is a little-endian char count n, then n char bitmap keys, then n int magic numbers.
 * getMemberMetaForRead wraps a record in a pointable buffer view, optionally with one extra
 * mutable container appended. build merges new metadata from the writer, reshaped by transform,
 * with an existing reader into a fresh buffer. save and restore copy the positions and then the
 * raw bytes through backup streams.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.collection.CdPair;
import rallemex.common.collection.TCharArrayList;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdArrayUtils;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.common.CdCompressedIntIntMap;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.IntPredicate;

import org.jetbrains.annotations.Nullable;

public class N_FactPageRoaringMetaContainerReader {
    /**
     * Shallow size measured once and cached for every instance; -1 means it has not been measured
     * yet.
     */
    private static long SHALLOW_SIZE_OF = -1;
    private final S_SchemaDef schemaDef;
    private final int hierarchyIdx;
    /**
     * Maps a member index to its record's start offset in buffer; a value of 0 means the member
     * has no record.
     */
    private CdCompressedIntIntMap bufferPositions;
    private byte[] buffer;

    /**
     * Leaves bufferPositions and buffer null, so restore must fill them before any read, sizeOf or
     * save.
     */
    public N_FactPageRoaringMetaContainerReader(S_SchemaDef schemaDef, int hierarchyIdx) {
        this.schemaDef = schemaDef;
        this.hierarchyIdx = hierarchyIdx;
    }

    public N_FactPageRoaringMetaContainerReader(
        S_SchemaDef schemaDef,
        int hierarchyIdx,
        CdCompressedIntIntMap bufferPositions,
        byte[] bytes) {
        this.schemaDef = schemaDef;
        this.hierarchyIdx = hierarchyIdx;
        this.bufferPositions = bufferPositions;
        this.buffer = bytes;
    }

    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += bufferPositions.sizeOf();
        size += CdRamUsageEstimator.sizeOf(buffer);
        return size;
    }

    /**
     * Both this count and bitMapCount come from the highest member index in the position map, not
     * from a count of stored records.
     */
    public int memberCount() {
        return bufferPositions.getMaxIndex();
    }

    public int bitMapCount() {
        return bufferPositions.getMaxIndex();
    }

    public int nonNullSize() {
        return bufferPositions.nonNullSize();
    }

    public boolean hasMemberMetaForRead(int memberIdx) {
        return bufferPositions.getValue(memberIdx) != 0;
    }

    /**
     * Returns null when the member has no record. Otherwise it reads the record's count once here
     * and returns a factory that builds either a plain view or, given a mutable container, a view
     * with that container as an extra last entry.
     */
    public N_PointableRoaringArrayDataReaderI getMemberMetaForRead(int memberIdx) {
        int startPos = bufferPositions.getValue(memberIdx);
        if (startPos == 0) {
            return null;
        }

        int size = getSize(startPos);

        return (iContainers, mContainer) -> {
            if (mContainer == null) {
                return new N_PointableRoaringBufferI(iContainers, buffer, startPos, size);
            } else {
                return new N_PointableRoaringBufferIM(iContainers, buffer, startPos, size, mContainer);
            }
        };
    }

    public char getSize(int startPos) {
        return N_RoaringMetaUtils.getSize(buffer, startPos);
    }

    /**
     * Writes the positions, then the buffer length, then the raw bytes; restore reads them back in
     * this same order.
     */
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        bufferPositions.save(context, out);
        out.writeInt(buffer.length);
        out.writeBytes(buffer);
    }

    public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        bufferPositions = CdCompressedIntIntMap.restore(context, in, schemaDef, hierarchyIdx);
        buffer = new byte[in.readInt()];
        in.readBytes(buffer);
    }

    /**
     * Turns the writer's key-to-pairs map, whose lists alternate member index and magic number,
     * into a member-to-(keys, magic numbers) map. Keys are visited in ascending order, so each
     * member's key list comes out sorted. For example, key 2 holding [7, 20] and key 9 holding [7,
     * 90] give member 7 keys [2, 9] with magic numbers [20, 90].
     */
    public static Int2ObjectOpenHashMap<CdPair<TCharArrayList, IntArrayList>>  transform(
        Int2ObjectOpenHashMap<CdPaginatedIntList> meta) {

        var map = new Int2ObjectOpenHashMap<CdPair<TCharArrayList, IntArrayList>>();
        int[] keys = meta.keySet().toIntArray();
        Arrays.sort(keys);

        for (int key : keys) {
            CdPaginatedIntList chain = meta.get(key);

            for (int i = 0; i < chain.size(); i++) {
                // This i++ together with the loop's own i++ steps over one (member, magic) pair
                // per pass.
                int memberIdx = chain.getInt(i++);
                int magicNumber = chain.getInt(i);

                if (!map.containsKey(memberIdx)) {
                    map.put(memberIdx, new CdPair<>(new TCharArrayList(), new IntArrayList()));
                }
                var res = map.get(memberIdx);
                // Keys are stored as chars, so only the low 16 bits of each map key are kept.
                res.fst.add((char)key);
                res.snd.add(magicNumber);
            }
        }
        return map;
    }

    public static N_FactPageRoaringMetaContainerReader build(
            S_SchemaDef schemaDef,
            int hierarchyIdx,
            Int2ObjectOpenHashMap<CdPair<TCharArrayList, IntArrayList>> metaData,
            int _minMemberIDX, int _maxMemberIdx,
            @Nullable N_FactPageRoaringMetaContainerReader existingReader) {
        // When there is nothing new, the existing reader is reused as is, or a shared empty reader
        // stands in.
        if (metaData.isEmpty()) {
            return existingReader == null
                    ? emptyReader(schemaDef, hierarchyIdx)
                    : existingReader;
        }

        // The member range covers both the new metadata and the existing reader, so no old record
        // falls outside the rebuilt position map.
        int minMemberIDX = Math.min(_minMemberIDX, existingReader == null ? Integer.MAX_VALUE : existingReader.bufferPositions.getMinIndex());
        int maxMemberIdx = Math.max(_maxMemberIdx, existingReader == null ? Integer.MIN_VALUE : existingReader.bufferPositions.getMaxIndex());

        var baos = new ByteArrayOutputStream();
        // Indexed by memberIdx - minMemberIDX; slots left at 0 mark members with no record.
        int[] startingPos = new int[maxMemberIdx + 1];

        // leading byte: a stored position is never 0, which marks a missing member
        baos.write(33);

        if (existingReader != null) {
            // Members the new metadata does not touch are copied byte for byte from the old
            // buffer, so their records stay unchanged but land at new offsets.
            existingReader.forEach(memberIdx -> {
                if (!metaData.containsKey(memberIdx)) {
                    int initSize = baos.size();
                    if (existingReader.write(baos, memberIdx)) {
                        startingPos[memberIdx - minMemberIDX ] = initSize;
                    }
                }
                return true;
            });
        }

        metaData.forEach((memberIdx, pair) -> {
            var keys = pair.fst;
            var magicNumbers = pair.snd;

            int size = keys.size();
            N_PointableRoaringBufferI roaringBuffer = null;
            if (existingReader != null) {
                var b = existingReader.getMemberMetaForRead(memberIdx);
                // Built without containers, because only the old keys and magic numbers are read
                // from this view.
                roaringBuffer = b == null ? null : (N_PointableRoaringBufferI) b.create(null, null);
            }
            startingPos[memberIdx - minMemberIDX] = baos.size();

            final int roaringSize = roaringBuffer == null ? 0 : roaringBuffer.size();
            // Writes one merged record with the old entries first and the new ones after. For
            // example, old keys [1, 3] with magic [10, 30] plus new key [4] with magic [40] write
            // count 3, keys 1, 3, 4, then 10, 30, 40, taking 2 + 3*2 + 3*4 = 20 bytes.
            writeChar(baos, roaringSize + size);
            for (int i = 0; i < roaringSize; i++) {
                writeChar(baos, roaringBuffer.getKey(i));
            }
            for (int i = 0; i < keys.size(); i++) {
                writeChar(baos, keys.get(i));
            }

            for (int i = 0; i < roaringSize; i++) {
                writeInt(baos, roaringBuffer.getMagicNumber(i));
            }
            for (int i = 0; i < magicNumbers.size(); i++) {
                writeInt(baos, magicNumbers.getInt(i));
            }
        });

        // Records from metaData follow hash map order, which does not matter because each member's
        // offset is kept in startingPos.
        return new N_FactPageRoaringMetaContainerReader(
                schemaDef,
                hierarchyIdx,
                CdCompressedIntIntMap.build(hierarchyIdx, startingPos, minMemberIDX),
                baos.toByteArray()) ;
    }

    /**
     * Appends to baos the byte length that N_RoaringMetaUtils gives for the record's count,
     * starting at the member's offset. It returns false and writes nothing when the member has no
     * record.
     */
    private boolean write(ByteArrayOutputStream baos, int memberIdx) {
        int startPos = bufferPositions.getValue(memberIdx);
        if (startPos == 0) {
            return false;
        }

        final int size = getSize(startPos);
        final int bufferSize = N_RoaringMetaUtils.getSize(size);
        baos.write(buffer, startPos, bufferSize);

        return true;
    }

    /**
     * Visits every index from the map's min to max inclusive, including indexes without a record,
     * and stops early when the callback returns false.
     */
    private void forEach(IntPredicate callback) {
        final int maxIndex = bufferPositions.getMaxIndex();
        for (int i = bufferPositions.getMinIndex(); i <= maxIndex; i++) {
            if (!callback.test(i)) {
                return;
            }
        }
    }

    private static N_FactPageRoaringMetaContainerReader emptyReader(S_SchemaDef schemaDef, int hierarchyIdx) {
        return new N_FactPageRoaringMetaContainerReader(schemaDef, hierarchyIdx,
            CdCompressedIntIntMap.EMPTY, CdArrayUtils.EMPTY_BYTE_ELEMENTDATA);
    }

    /**
     * Writes the four bytes low byte first.
     */
    private static void writeInt(ByteArrayOutputStream baos, int value) {
        baos.write(value & 0xFF);
        baos.write((value >> 8) & 0xFF);
        baos.write((value >> 16) & 0xFF);
        baos.write((value >> 24) & 0xFF);
    }

    /**
     * Writes only the low 16 bits, low byte first, so a value above 65535 keeps just its low 16
     * bits.
     */
    private static void writeChar(ByteArrayOutputStream baos, int value) {
        baos.write(value & 0xFF);
        baos.write((value >> 8) & 0xFF);
    }

    @Override
    public String toString() {
        return "h:" + hierarchyIdx;
    }
}
