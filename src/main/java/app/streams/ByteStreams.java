package app.streams;

import static app.core.util.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds static helpers only.
 */
public final class ByteStreams {

    /**
     * Copies all bytes from the input stream to the output stream.
     * Does not close or flush either stream.
     *
     * @param from the input stream to read from
     * @param to   the output stream to write to
     * @return the number of bytes copied
     * @throws IOException if an I/O error occurs
     */
    public static long copy(InputStream from, OutputStream to)
            throws IOException {
        checkNotNull(from);
        checkNotNull(to);
        // Bytes move in chunks of up to 4096. For example, 10000 bytes take at least three reads
        // (4096, 4096, 1808) and then a final read that returns -1.
        byte[] buf = new byte[4096];
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            // The total is a long, so counts past 2 GiB do not overflow.
            total += r;
        }
        return total;
    }
}
