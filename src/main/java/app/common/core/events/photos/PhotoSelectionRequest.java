package app.common.core.events.photos;

import android.net.Uri;

/**
 * Asks the compose screen to open the photo selection for the given image.
 */
public class PhotoSelectionRequest {
    private final Uri value;

    public PhotoSelectionRequest(Uri value) {
        this.value = value;
    }

    public Uri getValue() {
        return value;
    }
}
