package app.media.uri;

import android.net.Uri;

/**
 * A photo or video picked for sending. Status 0 sends it at once; any other status opens the
 * markup screen first, with a preview for status 1. Code 101 marks the gallery as its origin and
 * 102 the camera.
 */
public class PickedMediaEvent {
    private final Uri uri;
    private final int status;
    private final int code;

    public PickedMediaEvent(Uri uri) {
        this(uri, 0, 0);
    }

    public PickedMediaEvent(Uri uri, int status) {
        this(uri, status, 0);
    }

    public PickedMediaEvent(Uri uri, int status, int code) {
        this.uri = uri;
        this.status = status;
        this.code = code;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isStatusZero() {
        return status == 0;
    }

    public boolean isStatusOne() {
        return status == 1;
    }

    public boolean isCode101() {
        return code == 101;
    }

    public boolean isCode102() {
        return code == 102;
    }
}
