/*
 * Collects, for one hierarchy, the immutable container magic number that each member has under
 * each bitmap key while a page loads. It then hands that collection to the reader's transform and
 * build to produce a packed read-only reader. Callers get a per-member writer from
 * getForWriteMemberMeta, and each write goes into meta and widens the tracked member range.
 * toReader empties meta so that loading can continue into a fresh batch, which is merged into the
 * given existing reader.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.cluster.node.facts.sparse.N_IntObjectHashMap;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import org.apache.commons.lang3.mutable.MutableLong;
import org.jetbrains.annotations.Nullable;

public class N_FactPageRoaringMetaContainerWriter {
    /**
     * Maps each bitmap key to a list that alternates member index and magic number.
     */
    private final N_IntObjectHashMap<CdPaginatedIntList> meta;
    private final S_SchemaDef schemaDef;
    private final int hierarchyIdx;
    /**
     * Not reset by toReader, so each build covers every member index seen since construction.
     */
    private int maxMemberIDX=-1;
    private int minMemberIDX = Integer.MAX_VALUE;
    /**
     * Highest key added since the last toReader; it decides which lists get trimmed.
     */
    private int maxBitmapKey=0;

    public N_FactPageRoaringMetaContainerWriter(S_SchemaDef schemaDef, int hierarchyIdx) {
        this.meta = new N_IntObjectHashMap<>();
        this.schemaDef = schemaDef;
        this.hierarchyIdx = hierarchyIdx;
    }

    public N_FactPageRoaringMetaContainerReader toReader(@Nullable N_FactPageRoaringMetaContainerReader existingReader) {
        var metaData = N_FactPageRoaringMetaContainerReader.transform(meta);
        meta.clear();
        maxBitmapKey=0;

        return N_FactPageRoaringMetaContainerReader.build(
            schemaDef, hierarchyIdx, metaData, minMemberIDX, maxMemberIDX, existingReader);
    }


    public long loadingSizeOf() {
        MutableLong size = new MutableLong(meta.sizeOf(false));
        meta.values().forEach(t -> size.add(t.sizeOf()));

        return size.longValue();
    }

    public N_PointableRoaringArrayDataWriterI getForWriteMemberMeta(int memberIdx) {
        // The lambda receives the magic number first and the key second.
        return (magicNumber, key) -> {
            addImmutableContainer(memberIdx, key, magicNumber);
        };
    }

    private void addImmutableContainer(int memberIdx, char bitmapKey, int immutableMagicNumber) {
        final boolean newKey = !meta.containsKey(bitmapKey);
        final CdPaginatedIntList pairs;
        if (newKey) {
            pairs = new CdPaginatedIntList();
            meta.put(bitmapKey, pairs);
            maxBitmapKey = Math.max(bitmapKey, maxBitmapKey);
        } else {
            pairs = meta.get(bitmapKey);
        }
        maxMemberIDX = Math.max(maxMemberIDX, memberIdx);
        minMemberIDX = Math.min(minMemberIDX, memberIdx);

        pairs.add(memberIdx);
        pairs.add(immutableMagicNumber);

        if (newKey) {
            // free unused space pre allocated
            meta.forEach((key, list) -> {
                // Only lists at least two keys below the highest are trimmed. With maxBitmapKey 5,
                // keys 0 to 3 are trimmed while keys 4 and 5 keep spare room for further appends.
                if ((key + 1) < maxBitmapKey) {
                    list.trimToSize();
                }
            });
        }
    }

    public boolean containsMember(int toMemberIdx) {
        for (var list : meta.values()) {
            // Steps by two so that only the member-index slot of each pair is tested; the cost
            // grows with the number of pairs collected.
            for (int i = 0; i < list.size(); i+=2) {
                if (list.getInt(i) == toMemberIdx){
                    return true;
                }
            }
        }
        return false;
    }
}
