package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

/**
 * Names, sizes and kinds of the files that are attached to messages.
 */
public final class FileLinks {

    /** What the document picker offers: photos, videos and the document kinds that have icons. */
    private static final String[] ATTACHMENT_MIME_TYPES = {
            "image/*",
            "video/*",
            "text/*",
            "application/pdf",
            "application/postscript",
            "application/rtf",
            "application/msword",
            "application/vnd.ms-word",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/xml",
    };

    private FileLinks() {
    }

    public static String[] getAttachmentMimeTypes() {
        return ATTACHMENT_MIME_TYPES.clone();
    }

    /** True for a document; photos and videos are sent as media, not as files. */
    public static boolean isFileMimeType(String mimeType) {
        return mimeType != null && !mimeType.startsWith("image/") && !mimeType.startsWith("video/");
    }

    /**
     * The name the provider shows for the file, else the last segment of its path; a name
     * without an extension gets the one of its MIME type.
     */
    public static String getFileName(Uri uri, String mimeType, Context context) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "file";
        }
        String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null && name.indexOf('.') < 0) {
            name = name + "." + extension;
        }
        return name;
    }

    /** The file's name and, when the provider knows it, its size, e.g. "report.pdf (12 kB)". */
    public static String buildFileMessage(Uri uri, String mimeType, Context context) {
        String name = getFileName(uri, mimeType, context);
        long size = -1;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        size = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else if (uri.getPath() != null) {
            java.io.File file = new java.io.File(uri.getPath());
            size = file.exists() ? file.length() : -1;
        }
        return size < 0 ? name : name + " (" + Formatter.formatShortFileSize(context, size) + ")";
    }
}
