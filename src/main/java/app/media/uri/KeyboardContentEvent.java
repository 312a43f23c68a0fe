package app.media.uri;

import android.net.Uri;

/**
 * Content (such as a GIF) that the soft keyboard committed into the message field.
 */
public class KeyboardContentEvent {
    private final Uri uri;

    public KeyboardContentEvent(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
