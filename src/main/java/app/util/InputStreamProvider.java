package app.util;

import java.io.InputStream;

/**
 * Opens a fresh stream over the same data each time it is asked.
 */
public interface InputStreamProvider {
    InputStream openStream();
}
