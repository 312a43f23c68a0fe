package app.streams;

import static app.core.util.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Subclasses supply openStream; copyTo opens, copies and closes one fresh stream on each call.
 */
public abstract class ByteSource {

    /**
     * Copies the contents of this byte source to the given {@code OutputStream}.
     * Any failure while reading, writing or closing is rethrown wrapped in a
     * {@link RuntimeException}.
     *
     * @param output the output stream to write to
     * @return the number of bytes copied
     */
    public long copyTo(OutputStream output) throws IOException {
        checkNotNull(output);

        Closer closer = Closer.create();
        try {
            InputStream in = closer.register(openStream());
            return ByteStreams.copy(in, output);
        } catch (Throwable e) {
            // Every failure, IOException included, leaves this method as an unchecked
            // RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        } finally {
            // This runs on success and on failure. It closes only the input stream registered
            // above, never the output.
            closer.close();
        }
    }

    /**
     * Opens a new {@link InputStream} for reading from this source.  This
     * method should return a new, independent stream each time it is called.
     * <p>
     * The caller is responsible for ensuring that the returned stream is
     * closed.
     *
     * @throws IOException if an I/O error occurs in the process of opening
     *                     the stream
     */
    public abstract InputStream openStream() throws IOException;
}
