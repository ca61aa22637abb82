/*
 * Decodes backup data with DataInputStream's big-endian reads, adding array reads sized by the
 * caller's array.
 */
package rallemex.iccube.cluster.shared.backup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what S_BackupOutputStream wrote. The array reads fill the whole array.
 */
public class S_BackupInputStream extends DataInputStream {

    public S_BackupInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads exactly values.length longs, since the stream records no count; an early end raises
     * EOFException.
     */
    public void readLongs(long[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = readLong();
        }
    }

    public void readBytes(byte[] bytes) throws IOException {
        readFully(bytes);
    }
}
