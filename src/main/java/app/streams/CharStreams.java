package app.streams;

import static app.core.util.Preconditions.checkNotNull;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.CharBuffer;

public final class CharStreams {

    /**
     * Reads all characters from a {@link Readable} object into a {@link String}.
     * Does not close the readable.
     *
     * @param r the object to read from
     * @return a string containing all the characters
     * @throws IOException if an I/O error occurs
     */
    public static String readToString(Readable r) throws IOException {
        // Everything read is held in memory. An empty source gives an empty string.
        return readFully(r).toString();
    }

    private static StringBuilder readFully(Readable r) throws IOException {
        StringBuilder buf = new StringBuilder();
        copy(r, buf);
        return buf;
    }

    public static long copy(Readable from, Appendable to) throws IOException {
        checkNotNull(from);
        checkNotNull(to);
        // Characters move in chunks of up to 2048.
        CharBuffer buf = CharBuffer.allocate(2048);
        long total = 0;
        // The Buffer casts call flip and clear as declared on Buffer, so the class also links on
        // runtimes without the CharBuffer overrides. The loop ends only when read returns -1.
        while (from.read(buf) != -1) {
            ((Buffer) buf).flip();
            to.append(buf);
            total += buf.remaining();
            ((Buffer) buf).clear();
        }
        return total;
    }
}
