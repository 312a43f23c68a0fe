package app.media.uri;

import android.net.Uri;

/**
 * A file picked for sending, with its name and the kind of recording it is.
 */
public class MediaUri {
    private final Uri uri;
    private final String fileName;
    private final String recordingType;

    public MediaUri(Uri uri, String fileName, String recordingType) {
        this.uri = uri;
        this.fileName = fileName;
        this.recordingType = recordingType;
    }

    public Uri getUri() {
        return uri;
    }
}
