/*
 * Limits reads and skips to the count given to the last mark, lowering that count as bytes are
 * consumed, until reset lifts the limit.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that limits reads to the read limit given to the last {@link #mark(int)}
 * call, until {@link #reset()} is called.
 */
public class ReadLimitInputStream extends FilterInputStream {
    /**
     * Bytes still allowed since the last mark; Integer.MIN_VALUE means there is no limit.
     */
    private int markLimit;

    public ReadLimitInputStream(InputStream in) {
        super(in);
        markLimit = Integer.MIN_VALUE;
    }

    /**
     * Returns the allowed amount, or -1 once the limit reaches 0, which read reports as end of
     * stream and skip as 0.
     */
    private long clampToLimit(long max) {
        if (markLimit == 0) {
            // Done reading
            return -1;
        }
        if (markLimit != Integer.MIN_VALUE && max > markLimit) {
            return markLimit;
        }
        return max;
    }

    private void consumeLimit(long bytes) {
        if (markLimit == Integer.MIN_VALUE) {
            return;
        }
        if (bytes == -1) {
            // EOF, do nothing
            return;
        }
        // Example: after mark(10), a read asking for 100 bytes is clamped to 10; reading all 10
        // brings the limit to 0, and every later read returns -1 until reset.
        markLimit -= bytes;
    }

    @Override
    public int available() throws IOException {
        if (markLimit == Integer.MIN_VALUE) {
            return super.available();
        }
        return Math.min(markLimit, super.available());
    }

    @Override
    public void mark(int readlimit) {
        super.mark(readlimit);
        markLimit = readlimit;
    }

    @Override
    public int read() throws IOException {
        if (clampToLimit(1) == -1) {
            return -1;
        }
        int result = super.read();
        consumeLimit(result == -1 ? -1 : 1);
        return result;
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        markLimit = Integer.MIN_VALUE;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long canRead = clampToLimit(byteCount);
        if (canRead == -1) {
            return 0;
        }
        long value = super.skip(canRead);
        consumeLimit(value);
        return value;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // Clamping to at most the current limit keeps the cast to int within range.
        int canRead = (int) clampToLimit(byteCount);
        if (canRead == -1) {
            return -1;
        }
        int read = super.read(buffer, byteOffset, canRead);
        consumeLimit(read);
        return read;
    }
}
