package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.utils.CdArrayUtils;

/**
 * Reads a member entry of N_FactPageRoaringMetaContainerReader's buffer: a char key count, the keys
 * as chars, then the magic numbers as ints, little-endian.
 */
public abstract class N_RoaringMetaUtils {

    protected N_RoaringMetaUtils() {
    }

    public static char getSize(byte[] buffer, int startPos) {
        return CdArrayUtils.getChar(buffer, startPos);
    }

    /**
     * The byte length of an entry holding keyCount keys.
     */
    public static int getSize(int keyCount) {
        return Character.BYTES + keyCount * (Character.BYTES + Integer.BYTES);
    }

    public static char getKey(byte[] buffer, int offset, int index) {
        return CdArrayUtils.getChar(buffer, offset + Character.BYTES * (1 + index));
    }

    public static int getMagic(byte[] buffer, int offset, int keyCount, int index) {
        return CdArrayUtils.getInt(buffer, offset + Character.BYTES * (1 + keyCount) + Integer.BYTES * index);
    }
}
