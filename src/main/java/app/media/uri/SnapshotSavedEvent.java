package app.media.uri;

import android.net.Uri;

/**
 * A snapshot saved during a video call, with the time it was taken.
 */
public class SnapshotSavedEvent {
    private final Uri uri;
    private final long timestamp;

    public SnapshotSavedEvent(Uri uri, long timestamp) {
        this.uri = uri;
        this.timestamp = timestamp;
    }

    public Uri getUri() {
        return uri;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
