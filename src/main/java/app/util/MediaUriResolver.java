package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads the type and the content of the media that a URI names: content://, file:// or a plain
 * path. {@link #init(Context)} must run before {@link #getInstance()}.
 */
public final class MediaUriResolver {

    public enum UriScheme {
        FILE("file"),
        CONTENT("content");

        private final String scheme;

        UriScheme(String scheme) {
            this.scheme = scheme;
        }

        /** The path as a URI string of this scheme, e.g. "file:///data/x.jpg". */
        public String prefixed(String path) {
            return scheme + "://" + path;
        }
    }

    private static MediaUriResolver instance;

    private final Context context;

    private MediaUriResolver(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new MediaUriResolver(context.getApplicationContext());
    }

    public static MediaUriResolver getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MediaUriResolver.init was not called");
        }
        return instance;
    }

    /** The URI's path with its escapes decoded, or null when it has none. */
    public static String getDecodedPath(Uri uri) {
        return uri == null ? null : uri.getPath();
    }

    public static String getExtensionFromMimeType(String mimeType) {
        return mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /** The content provider's type for a content URI, else the type of the path's extension. */
    public String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    public InputStream openInputStream(Uri uri) throws FileNotFoundException {
        if (uri.getScheme() == null) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }
}
