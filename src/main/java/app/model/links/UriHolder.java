/*
 * Wraps a single Uri that is fixed at construction and has no setter.
 */
package app.model.links;

import android.net.Uri;

public class UriHolder {
    private final Uri uri;

    public UriHolder(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
