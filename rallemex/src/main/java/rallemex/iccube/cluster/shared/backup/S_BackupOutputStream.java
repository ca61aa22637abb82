/*
 * Encodes backup data through DataOutputStream, adding array writes that put out elements only,
 * with no length prefix.
 */
package rallemex.iccube.cluster.shared.backup;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Binary backup stream; S_BackupInputStream reads back what it writes.
 */
public class S_BackupOutputStream extends DataOutputStream {

    public S_BackupOutputStream(OutputStream out) {
        super(out);
    }

    public void writeLongs(long[] values) throws IOException {
        for (long value : values) {
            writeLong(value);
        }
    }

    /**
     * Writes the raw bytes without a count, so the reader must already know the length; it
     * overloads DataOutputStream.writeBytes(String).
     */
    public void writeBytes(byte[] bytes) throws IOException {
        write(bytes);
    }
}
