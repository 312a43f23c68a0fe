package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

/**
 * An InputStream that saves any {@link IOException} thrown by the wrapped stream during a read
 * or skip, and returns -1 from reads (0 from skips) instead. The saved exception can be
 * retrieved with {@link #getException()}.
 */
public class ExceptionCatchingInputStream extends InputStream {
    /**
     * One pool is shared by all instances. It is only touched while synchronized on the queue
     * itself.
     */
    private static final Queue<ExceptionCatchingInputStream> pool = com.bumptech.glide.util.Util.createQueue(0);

    private InputStream wrapped;
    private IOException exception;

    /**
     * Returns a new or recycled instance of this class that wraps other classes.
     * @param other The InputStream holding the bytes we want to read.
     */
    public static ExceptionCatchingInputStream obtain(InputStream other) {
        ExceptionCatchingInputStream result;

        synchronized (pool) {
            result = pool.poll();
        }

        // An empty pool yields null from poll, so a fresh instance is made.
        if (null == result) {
            result = new ExceptionCatchingInputStream();
        }

        result.setStream(other);

        return result;
    }

    ExceptionCatchingInputStream() {}

    void setStream(InputStream other) {
        wrapped = other;
    }

    @Override
    public int available() throws IOException {
        return wrapped.available();
    }

    /**
     * We use pooling to reduce the number of allocations this input stream makes.
     */
    public void release() {
        // State is cleared before pooling, so a reused instance neither reports the previous
        // stream's exception nor keeps that stream. After release this instance may be handed out
        // again by obtain, so the caller must stop using it.
        exception = null;
        wrapped = null;

        synchronized (pool) {
            pool.offer(this);
        }
    }

    @Override
    public void close() throws IOException {
        // Only read and skip catch failures. Exceptions from close, available, mark and reset
        // reach the caller.
        wrapped.close();
    }

    @Override
    public void mark(int readlimit) {
        wrapped.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            return wrapped.read(buffer);
        } catch (IOException io) {
            // Callers see this as an ordinary end of stream. They must check getException to tell
            // a failure from a real end.
            exception = io;
            return -1;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        wrapped.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        try {
            return wrapped.skip(byteCount);
        } catch (IOException io) {
            exception = io;
            return 0;
        }
    }

    /**
     * Null unless a read or skip has failed since this instance was obtained.
     */
    public IOException getException() {
        return exception;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            return wrapped.read(buffer, offset, length);
        } catch (IOException io) {
            exception = io;
            return -1;
        }
    }

    @Override
    public int read() throws IOException {
        try {
            return wrapped.read();
        } catch (IOException io) {
            exception = io;
            return -1;
        }
    }
}
