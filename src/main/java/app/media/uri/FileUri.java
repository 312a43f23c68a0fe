package app.media.uri;

import android.net.Uri;

/**
 * An image that the markup screen returned for sending.
 */
public class FileUri {
    private final Uri uri;

    public FileUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
