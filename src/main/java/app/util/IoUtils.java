package app.util;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers. {@link #init(Context)} keeps the application context for file work.
 */
public final class IoUtils {

    private static Context appContext;

    private IoUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Closes the stream, if any, ignoring the error that closing may raise. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do: the stream is done with
        }
    }
}
