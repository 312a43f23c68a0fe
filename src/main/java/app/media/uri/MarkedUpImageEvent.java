package app.media.uri;

import android.net.Uri;

/**
 * An image that the markup screen returned for sending.
 */
public class MarkedUpImageEvent {
    private final Uri uri;

    public MarkedUpImageEvent(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
