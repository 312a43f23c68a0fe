package app.streams;

import static app.core.util.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class UrlResources {

    /**
     * Copies all bytes from the URL to the given {@code OutputStream}. Does not close or flush the
     * {@code OutputStream}.
     *
     * @param from the URL to read from
     * @param to   the output stream
     */
    public static void copy(URL from, OutputStream to) throws IOException {
        // Any I/O failure reaches the caller as a RuntimeException from copyTo. The output stream
        // is left open and unflushed.
        asByteSource(from).copyTo(to);
    }

    /**
     * Returns a {@link ByteSource} that reads from the given URL.
     */
    public static ByteSource asByteSource(URL url) {
        return new UrlByteSource(url);
    }

    /**
     * Each openStream call opens a new connection to the URL, so one source can be read more than
     * once.
     */
    private static final class UrlByteSource extends ByteSource {

        private final URL url;

        private UrlByteSource(URL url) {
            // The URL is checked when the source is built, not when it is first read.
            this.url = checkNotNull(url);
        }

        @Override
        public InputStream openStream() throws IOException {
            return url.openStream();
        }

        @Override
        public String toString() {
            return "Resources.asByteSource(" + url + ")";
        }
    }
}
