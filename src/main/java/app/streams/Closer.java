package app.streams;

import static app.core.util.Preconditions.checkNotNull;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Collects Closeables and closes them in reverse registration order.
 */
public final class Closer {

    /**
     * The suppressor implementation to use for the current Java version.
     */
    private static final SuppressStrategy suppressStrategy =
            ThrowableSuppressor.isAvailable()
                    ? ThrowableSuppressor.instance
                    : NoOpSuppressor.instance;

    /**
     * Creates a new {@link Closer}.
     */
    public static Closer create() {
        return new Closer(suppressStrategy);
    }

    private final Deque<Closeable> closeables = new ArrayDeque<Closeable>(4);

    /**
     * Registers the given {@code closeable} to be closed when this {@code Closer}
     * is {@linkplain #close closed}.
     *
     * @return the given {@code closeable}
     */
    public <C extends Closeable> C register(C closeable) {
        // A null argument is ignored but still returned, so register(openStream()) can wrap a call
        // inline.
        if (closeable != null) {
            // push puts the newest entry at the head, so close pops it first.
            closeables.push(closeable);
        }

        return closeable;
    }

    /**
     * Closes all registered {@code Closeable} instances, most recently registered first.
     * Every registered closeable is closed even if one fails; the first failure is
     * rethrown afterwards.
     */
    public void close() throws IOException {
        Throwable thrown = null;
        while (!closeables.isEmpty()) {
            // Each closeable is removed before it is closed, so a failing one is not retried. A
            // later close() goes on with the ones still left.
            Closeable closeable = closeables.pop();
            try {
                closeable.close();
            } catch (Throwable e) {
                if (thrown == null) {
                    thrown = e;
                }
            }
        }
        if (thrown instanceof IOException) {
            throw (IOException) thrown;
        }
        if (thrown instanceof RuntimeException) {
            throw (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown != null) {
            throw new RuntimeException(thrown);
        }
    }

    /**
     * Suppression strategy interface.
     */
    interface SuppressStrategy {
    }

    /**
     * No suppression strategy.
     */
    static final class NoOpSuppressor implements SuppressStrategy {
        static final NoOpSuppressor instance = new NoOpSuppressor();
    }

    /**
     * Strategy selected when {@link Throwable#addSuppressed} is available.
     */
    static final class ThrowableSuppressor implements SuppressStrategy {
        static final ThrowableSuppressor instance = new ThrowableSuppressor();
        /**
         * Looked up by reflection. It is null when Throwable has no addSuppressed(Throwable)
         * method, as on runtimes before Java 7.
         */
        static final Method addSuppressedMethod = findAddSuppressed();

        private static Method findAddSuppressed() {
            try {
                return Throwable.class.getMethod("addSuppressed", Throwable.class);
            } catch (Throwable e) {
                return null;
            }
        }

        /**
         * This decides which strategy create() passes in.
         */
        static boolean isAvailable() {
            return addSuppressedMethod != null;
        }
    }

    private Closer(SuppressStrategy suppressor) {
        checkNotNull(suppressor);
    }
}
