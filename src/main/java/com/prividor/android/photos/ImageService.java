/*
 * Launches system pickers and the camera for images, videos and documents, and turns what comes
 * back, or a file shared into the app, into an ImageSource that pairs a URI with a mime type. It
 * also copies content into temporary files, downsamples large images to JPEG while carrying over
 * the source EXIF data, grabs video frames, maps mime types and extensions to icon drawables,
 * sizes image views, and queues downloads. Instances share mutable state through pendingUri. Each
 * temporary file created through createTempImageFile replaces pendingUri, and getImageSource falls
 * back to it when a camera result carries no data. measureDisplay must run before getResizedUrl,
 * because maxDimension stays 0 until then.
 */
package com.prividor.android.photos;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.prividor.android.R;
import com.prividor.android.exceptions.PrividorException;
import com.prividor.android.profile.EditProfilePhotoActivity;
import com.prividor.android.share.ShareActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.util.StringUtils;
import app.streams.ByteStreams;
import app.model2.MessageInfo;
import app.util.FileLinks;
import app.util.IoUtils;
import app.util.MediaUriResolver;
import app.util.TimeFormats;
import app.util.Toaster;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;

/*
 * Utility methods for picking, capturing, resizing and saving images and
 * other attachments.
 */
public class ImageService {

    private static final String TAG = "ImageService";

    /**
     * The three google-apps document, spreadsheet and presentation mime types; each of them also
     * appears in officeMimeTypes.
     */
    public static final Set<String> googleDocsMimeTypes = new HashSet<>();
    static {
        googleDocsMimeTypes.add("application/vnd.google-apps.document");
        googleDocsMimeTypes.add("application/vnd.google-apps.spreadsheet");
        googleDocsMimeTypes.add("application/vnd.google-apps.presentation");
    }

    /**
     * Word-processing, spreadsheet and presentation mime types in three groups: the google-apps
     * type, the OOXML type and the legacy binary type. Unlike documentMimeTypes it has no PDF
     * entry.
     */
    public static final Set<String> officeMimeTypes = new HashSet<>();
    static {
        officeMimeTypes.add("application/vnd.google-apps.document");
        officeMimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        officeMimeTypes.add("application/msword");

        officeMimeTypes.add("application/vnd.google-apps.spreadsheet");
        officeMimeTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        officeMimeTypes.add("application/vnd.ms-excel");

        officeMimeTypes.add("application/vnd.google-apps.presentation");
        officeMimeTypes.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        officeMimeTypes.add("application/vnd.ms-powerpoint");
    }

    /**
     * Lowercase office extensions without the leading dot; a HashSet lookup is case-sensitive, so
     * callers must pass the extension in this form.
     */
    public static final Set<String> officeExtensions = new HashSet<>();
    static {
        officeExtensions.add("doc");
        officeExtensions.add("docx");
        officeExtensions.add("xls");
        officeExtensions.add("xlsx");
        officeExtensions.add("ppt");
        officeExtensions.add("pptx");
    }

    /**
     * Immutable pairing of a content or file URI with the mime type it was resolved to; both
     * fields are final and are set only in the constructor.
     */
    public static class ImageSource {
        public final Uri uri;
        public final String mimeType;

        public ImageSource(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    /**
     * Ordered pattern-to-drawable table read by getIconForMimeType; the LinkedHashMap keeps
     * insertion order, so broad patterns placed later never override narrower ones placed earlier.
     */
    private static final LinkedHashMap<Pattern, Integer> iconRules = new LinkedHashMap<>();
    static {
        // Rules are tested in insertion order; the first match wins.
        addIconRule("image/.*", R.drawable.image);
        addIconRule("application/pdf", R.drawable.pdf);
        addIconRule("application/postscript", R.drawable.pdf);
        addIconRule("application/vnd\\.openxmlformats\\-officedocument\\.wordprocessingml.*", R.drawable.doc);
        addIconRule("application/msword", R.drawable.doc);
        addIconRule("application/vnd\\.ms-word.*", R.drawable.doc);
        addIconRule("application/rtf", R.drawable.doc);
        addIconRule("application/vnd\\.ms-excel.*", R.drawable.spreadsheet);
        addIconRule("application/vnd\\.openxmlformats\\-officedocument\\.spreadsheetml.*", R.drawable.spreadsheet);
        addIconRule("application/vnd\\.ms\\-powerpoint.*", R.drawable.presentation);
        addIconRule("application/vnd\\.openxmlformats\\-officedocument\\.presentationml.*", R.drawable.presentation);
        addIconRule("application/xml", R.drawable.doc);
        addIconRule("application/xml\\-dtd", R.drawable.doc);
        // Catches any XML-based application type not matched above, e.g. "application/atom+xml"
        // gets the doc icon.
        addIconRule("application/.*\\+xml", R.drawable.doc);
        // Any text type, e.g. "text/plain" or "text/html", falls through to the doc icon; types
        // matching no rule get R.drawable.blank.
        addIconRule("text/.*", R.drawable.doc);
    }

    // Icons by file extension.
    public static final HashMap<String, Integer> iconByExtension = new HashMap<>();
    static {
        // Keys are lowercase extensions without the dot; HashMap lookup is case-sensitive, so
        // "PDF" would not match.
        iconByExtension.put("doc", R.drawable.doc);
        iconByExtension.put("docx", R.drawable.doc);
        iconByExtension.put("html", R.drawable.doc);
        iconByExtension.put("htm", R.drawable.doc);
        iconByExtension.put("rtf", R.drawable.doc);
        iconByExtension.put("txt", R.drawable.doc);
        iconByExtension.put("xml", R.drawable.doc);
        iconByExtension.put("pdf", R.drawable.pdf);
        iconByExtension.put("keynote", R.drawable.presentation);
        iconByExtension.put("key", R.drawable.presentation);
        iconByExtension.put("ppt", R.drawable.presentation);
        iconByExtension.put("pptx", R.drawable.presentation);
        iconByExtension.put("pps", R.drawable.presentation);
        iconByExtension.put("numbers", R.drawable.spreadsheet);
        iconByExtension.put("csv", R.drawable.spreadsheet);
        iconByExtension.put("xls", R.drawable.spreadsheet);
        iconByExtension.put("xlsx", R.drawable.spreadsheet);
        iconByExtension.put("ai", R.drawable.image);
        iconByExtension.put("bmp", R.drawable.image);
        iconByExtension.put("ico", R.drawable.image);
        iconByExtension.put("jpg", R.drawable.image);
        iconByExtension.put("jpeg", R.drawable.image);
        iconByExtension.put("jp2", R.drawable.image);
        iconByExtension.put("pict", R.drawable.image);
        iconByExtension.put("png", R.drawable.image);
        iconByExtension.put("svg", R.drawable.image);
        iconByExtension.put("tif", R.drawable.image);
        iconByExtension.put("tiff", R.drawable.image);
        iconByExtension.put("psd", R.drawable.image);
        iconByExtension.put("gif", R.drawable.image);
        iconByExtension.put("raw", R.drawable.image);
        iconByExtension.put("rw2", R.drawable.image);
        iconByExtension.put("zip", R.drawable.archive);
        iconByExtension.put("tar", R.drawable.archive);
        iconByExtension.put("gz", R.drawable.archive);
        iconByExtension.put("dmg", R.drawable.archive);
        iconByExtension.put("rar", R.drawable.archive);
        iconByExtension.put("7zip", R.drawable.archive);
    }

    /*
     * Document mime types.
     */
    public static final Set<String> documentMimeTypes = new HashSet<>();
    static {
        // Office formats plus PDF; unlike officeMimeTypes it holds no google-apps types.
        documentMimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        documentMimeTypes.add("application/msword");

        documentMimeTypes.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        documentMimeTypes.add("application/vnd.ms-powerpoint");

        documentMimeTypes.add("application/vnd.ms-excel");
        documentMimeTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

        documentMimeTypes.add("application/pdf");
    }

    public static final Set<String> documentExtensions = new HashSet<>();
    static {
        documentExtensions.add("doc");
        documentExtensions.add("docx");
        documentExtensions.add("ppt");
        documentExtensions.add("pptx");
        documentExtensions.add("xls");
        documentExtensions.add("xlsx");
        documentExtensions.add("pdf");
    }

    // Anything that can start an activity for a result.
    public interface ActivityLauncher {
        /**
         * Request codes used in this class: 7 for image and image-or-video picks, 35 for
         * documents, 11 for the camera and 37 for profile photo editing; result handlers must
         * match these values.
         */
        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * The result arrives through the launcher with request code 7, the same code pickImageOrVideo
     * uses, so the handler cannot tell the two picks apart by code.
     */
    @SuppressLint("InlinedApi")
    public static void pickImage(ActivityLauncher activity) {
        Intent intent = new Intent();
        // From API 19 ACTION_OPEN_DOCUMENT is used, unless the default home app is the package
        // checked in isSamsungLauncher. Every other case uses ACTION_GET_CONTENT.
        // takePersistableUriPermission repeats this test.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isSamsungLauncher()) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("image/*");
        // CATEGORY_OPENABLE limits the picker to items that can be opened as a stream, which
        // getImageSource and the resize code rely on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, 7);
    }

    @SuppressLint("InlinedApi")
    public static void pickDocument(ActivityLauncher activity) {
        Intent intent = new Intent();
        // Uses the same action choice as pickImage, so takePersistableUriPermission's matching
        // test stays valid for document results too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isSamsungLauncher()) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, FileLinks.getAttachmentMimeTypes());
        activity.startActivityForResult(intent, 35);
    }

    @SuppressLint("InlinedApi")
    public static void pickImageOrVideo(ActivityLauncher activity) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isSamsungLauncher()) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        activity.startActivityForResult(intent, 7);
    }

    /**
     * Resolves the default handler for the HOME intent and compares its package name with a fixed
     * launcher package; no match, no resolved activity or missing activityInfo all give false.
     */
    private static boolean isSamsungLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        PackageManager packageManager = AccountManager.getInstance().getContext().getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            return "com.sec.android.app.launcher".equals(resolveInfo.activityInfo.packageName);
        }
        return false;
    }

    /**
     * True only when the source's mime type is in MessageInfo.VIDEO_MIME_TYPES; a null source
     * gives false.
     */
    public static boolean isDocumentSource(ImageSource imageSource) {
        return (imageSource != null && MessageInfo.VIDEO_MIME_TYPES.contains(imageSource.mimeType));
    }

    public static long getFileSize(Context context, Uri uri) {
        // For content URIs the size comes from the provider's OpenableColumns.SIZE column of the
        // first row. A null cursor or an empty result gives 0, and the cursor is closed in every
        // case.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            if (returnCursor == null) {
                return 0;
            }
            try {
                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                return returnCursor.moveToFirst() ? returnCursor.getLong(sizeIndex) : 0;
            } finally {
                returnCursor.close();
            }
        }
        // Any other scheme is read as a local path; File.length() returns 0 when the file does not
        // exist.
        return new File(uri.getPath()).length();
    }

    /**
     * Walks iconRules in insertion order and returns the drawable of the first pattern that
     * matches the whole mime type, ignoring case. For example "image/PNG" matches "image/.*" and
     * gets R.drawable.image. A null mime type or one with no matching rule gets R.drawable.blank.
     */
    public static int getIconForMimeType(String mimeType) {
        if (mimeType != null) {
            for (Map.Entry<Pattern, Integer> entry : iconRules.entrySet()) {
                if (entry.getKey().matcher(mimeType).matches()) {
                    return entry.getValue();
                }
            }
        }
        return R.drawable.blank;
    }

    private static void addIconRule(String rule, Integer resId) {
        // CASE_INSENSITIVE makes every rule match regardless of how the provider cased the mime
        // type.
        iconRules.put(Pattern.compile(rule, Pattern.CASE_INSENSITIVE), resId);
    }

    /**
     * The context is kept for content resolution, toasts, file provider URIs and system services.
     */
    public ImageService(Context context) {
        this.context = context;
    }

    public void setPendingUri(Uri uri) {
        // Replaces whatever temporary URI createTempImageFile last recorded; getImageSource falls
        // back to this value when a result intent has no data.
        pendingUri = uri;
    }

    /*
     * Returns the temporary image URI set by createTempImageFile or setPendingUri.
     */
    public Uri getPendingUri() {
        // Null until setPendingUri or createTempImageFile runs on this instance.
        return pendingUri;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void takePersistableUriPermission(Intent intent) {
        // Repeats the picker's action test, so a persistable read grant is requested only when the
        // picker used ACTION_OPEN_DOCUMENT. A null intent or missing data URI is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isSamsungLauncher() && intent != null && intent.getData() != null) {
            ContentResolver resolver = context.getContentResolver();
            resolver.takePersistableUriPermission(intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /*
     * Sets the pending image uri and returns the image capture intent with a
     * file provider uri of the new image file as its output.
     */
    public Intent createCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Checks that some camera app can handle the capture first; if none can, a toast is shown
        // and null is returned, and launchPendingIntent then launches nothing.
        if (canResolveIntent(intent)) {
            try {
                File file = createTempImageFile(generateFileName(), "image/jpeg");
                Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } catch (IOException | NullPointerException e) {
                // On failure the toast is shown but the intent is still returned, without
                // EXTRA_OUTPUT.
                Toaster.showShortToastRes(context, R.string.error_photo_external_storage);
            }
        } else {
            Toaster.showShortToastRes(context, R.string.conversation_no_camera_app_found);
            intent = null;
        }
        return intent;
    }

    public String generateFileName() {
        // Fixed prefix plus a timestamp from TimeFormats, so names differ only when the timestamp
        // differs; createTempFile then adds its own random part.
        return "prividor_" + TimeFormats.formatFileStamp(System.currentTimeMillis());
    }

    public File createTempImageFile(String name, String mimeType) throws IOException {
        // An empty or null name is replaced by generateFileName(), and the result is passed
        // through StringUtils.sanitizeFileName before use as the temp file prefix.
        String sanitizedFileName = StringUtils.sanitizeFileName(StringUtils.isEmpty(name) ? generateFileName() : name);

        // audio/aac always gets the "aac" extension.
        String ext = "audio/aac".equals(mimeType) ? "aac" : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // createTempFile puts random characters between prefix and suffix, so the final name is
        // not the given name. For example "image/jpeg" maps to "jpg", giving
        // "<prefix><random>.jpg". A prefix shorter than three characters makes createTempFile
        // throw IllegalArgumentException.
        File file = File.createTempFile(sanitizedFileName, "." + ext);
        // Side effect relied on by getImageSource: every file created here, including copies made
        // by importSharedFile and saveVideoFrame, replaces pendingUri.
        pendingUri = Uri.fromFile(file);
        Log.d(TAG, "New image file created: " + pendingUri);
        return file;
    }

    protected boolean canResolveIntent(Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /*
     * Processes an image or video that was returned from the photo picker or camera
     * intent and returns an ImageSource representing it.
     */
    public ImageSource getImageSource(Intent intent) {
        // Returns null and shows a toast, through createImageInfo, when either the URI or the mime
        // type cannot be determined.
        Uri uri;
        String contentType;
        if (intent != null && intent.getData() != null) {
            uri = intent.getData();
            // A "contentType" extra on the result takes precedence over the type MediaUriResolver
            // derives from the URI.
            contentType = intent.hasExtra("contentType") ? intent.getStringExtra("contentType") : MediaUriResolver.getInstance().getMimeType(uri);
        } else {
            // Use the pendingUri from createCameraIntent().
            uri = getPendingUri();
            // With no data in the result this assumes the camera wrote a JPEG into the file behind
            // pendingUri; if pendingUri is null the call ends in the failure toast.
            contentType = getDefaultMimeType();
        }
        return createImageInfo(uri, contentType);
    }

    /*
     * Processes a file that was shared into the app.
     */
    public ImageSource importSharedFile(ShareActivity.SharedMedia share) {
        String mimeType = null;

        // No declared type defaults to PNG, and "video/mpeg" is relabelled "video/mp4"; every
        // other type passes through unchanged.
        if (share.getMimeType() == null) {
            mimeType = "image/png";
        } else if ("video/mpeg".equals(share.getMimeType())) {
            mimeType = "video/mp4";
        } else {
            mimeType = share.getMimeType();
        }

        // While the app is in the background the shared URI is returned as is, without copying its
        // content to a local file.
        if (AccountManager.isAppBackground()) {
            return new ImageSource(share.getUri(), mimeType);
        }

        FileDescriptor fd = share.getFileDescriptor().getFileDescriptor();
        InputStream inStream = null;
        FileOutputStream outputStream = null;
        File file = null;
        try {
            // The descriptor's hash code is used only as a temp file prefix; this call also
            // replaces pendingUri.
            file = createTempImageFile(Integer.toString(fd.hashCode()), mimeType);
            inStream = new FileInputStream(fd);
            outputStream = new FileOutputStream(file);
            ByteStreams.copy(inStream, outputStream);
            // The copy is complete before the source is returned, since ByteStreams.copy drains
            // the input; both streams are then closed quietly in finally.
            return new ImageSource(Uri.fromFile(file), mimeType);
        } catch (IOException e) {
            // On an I/O failure the method logs and returns null; a partially written temp file is
            // left in place.
            AppLogger.logError(TAG, "Unable to save temporary image.", e);
        } finally {
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(inStream);
        }
        return null;
    }

    public static boolean isSupportedSource(ImageSource source) {
        return (source != null && MessageInfo.IMAGE_MIME_TYPES.contains(source.mimeType));
    }

    public static boolean isSupportedImageType(String mimeType) {
        return mimeType != null && MessageInfo.IMAGE_MIME_TYPES.contains(mimeType);
    }

    public static boolean isSupportedNonGifSource(ImageSource source) {
        // Same test as isSupportedSource but rejects GIF, compared ignoring case; a source whose
        // mime type is null gives false.
        return (source != null && MessageInfo.IMAGE_MIME_TYPES.contains(source.mimeType) && !source.mimeType.equalsIgnoreCase("image/gif"));
    }

    public static boolean isStaticImageType(String mimeType) {
        return mimeType != null && MessageInfo.IMAGE_MIME_TYPES.contains(mimeType) && !mimeType.equalsIgnoreCase("image/gif");
    }

    public static boolean isNotNull(MessageInfo messageInfo) {
        return (messageInfo != null);
    }

    public static boolean isDocumentMimeType(String type) {
        // True only when the type is in MessageInfo.VIDEO_MIME_TYPES; null gives false.
        return (type != null && MessageInfo.VIDEO_MIME_TYPES.contains(type));
    }

    /**
     * Expands an RFC 6570 URI template with three variables: "size" as "WIDTHxHEIGHT", and "w" and
     * "h" as numbers. For width 1080 and height 1920, "{size}" becomes "1080x1920". A null
     * template gives null, and any expansion error is logged and also gives null.
     */
    public String expandResizeTemplate(String url, int width, int height) {
        if (url == null) {
            return null;
        }

        String size = Integer.toString(width) + "x" + Integer.toString(height);
        try {
            com.damnhandy.uri.template.UriTemplate uriTemplate = com.damnhandy.uri.template.UriTemplate.fromTemplate(url);
            uriTemplate.set("size", size);
            uriTemplate.set("w", width);
            uriTemplate.set("h", height);

            return uriTemplate.expand();
        } catch (Exception e) {
            AppLogger.logError(TAG, "Unable to expand resize URI template.", e);
        }

        return null;
    }

    public String getResizedUrl(String uriTemplate) {
        // Passes maxDimension for both sides, so the requested image is a square bound; before
        // measureDisplay runs this is 0x0.
        return expandResizeTemplate(uriTemplate, maxDimension, maxDimension);
    }

    /*
     * Creates an image source with its mime type from the specified URI.
     */
    public ImageSource describeUri(Uri uri) {
        // Unlike getImageSource, no intent extra can override the resolved mime type; a null URI
        // or unresolved type gives the toast and null.
        return createImageInfo(uri, MediaUriResolver.getInstance().getMimeType(uri));
    }

    public ImageSource createAudioSource(Uri uri) {
        // The mime type is fixed to audio/aac, matching the "aac" extension createTempImageFile
        // forces for that type.
        return new ImageSource(uri, "audio/aac");
    }

    /**
     * Display size in pixels, written only by measureDisplay and 0 before it runs.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Larger of viewWidth and viewHeight; used as the square bound in getResizedUrl.
     */
    int maxDimension;
    Context context;
    /**
     * Last temporary file URI, written by setPendingUri and by every createTempImageFile call, and
     * read when a camera result has no data.
     */
    protected Uri pendingUri;

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getMaxDimension() {
        return maxDimension;
    }

    /*
     * Reads the default display size into viewWidth, viewHeight and maxDimension.
     */
    public ImageService measureDisplay() {
        // getSize reports the display's current orientation. For example a portrait 1080x2340
        // display gives viewWidth 1080, viewHeight 2340 and maxDimension 2340.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        viewWidth = point.x;
        viewHeight = point.y;
        maxDimension = Math.max(viewWidth, viewHeight);
        // Returning this allows chaining, e.g. new
        // ImageService(context).measureDisplay().getResizedUrl(template).
        return this;
    }

    private ImageSource createImageInfo(Uri uri, String mimeType) {
        // Both values must be non-null; either one missing shows a toast and yields null, so
        // callers must handle a null source.
        if (uri != null && mimeType != null) {
            return new ImageSource(uri, mimeType);
        } else {
            Toaster.showShortToastRes(context, R.string.failed_to_confirm_file_toast);
            return null;
        }
    }

    /*
     * Decodes the image at fromUri with a power-of-two sample size that brings
     * its larger side near maxDimen and saves it as JPEG to destination. While
     * decoding fails the sample size is doubled; once the larger side would drop
     * below half of maxDimen a PrividorException is thrown.
     */
    public Uri resizeImageToFit(String fromUri, Point size, File destination, int maxDimen) throws PrividorException, FileNotFoundException {
        // size must be the original pixel size, e.g. from readImageSize, since the sample size is
        // derived from it rather than from the decoded bitmap.
        int width = size.x;
        int height = size.y;

        // Calculate a decode sample size if we have a big image.
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inSampleSize = 1;
        Uri resizedUri;

        // Halves the size until the larger side is at most twice maxDimen. For 4000x3000 and
        // maxDimen 1000 one pass gives 2000x1500 with sample size 2, so the decoded bitmap is
        // about 2000x1500.
        while (Math.max(width, height) > maxDimen * 2) {
            width /= 2;
            height /= 2;
            decodingOptions.inSampleSize *= 2;
        }

        InputStream in = MediaUriResolver.getInstance().openInputStream(Uri.parse(fromUri));
        // decodeAndResize does not close the stream, so each attempt closes its own stream here or
        // inside the retry loop.
        resizedUri = decodeAndResize(in, fromUri, destination, decodingOptions);
        IoUtils.closeQuietly(in);
        if (resizedUri != null) {
            return resizedUri;
        }

        // Clear the image loader's cache and try again.
        in = MediaUriResolver.getInstance().openInputStream(Uri.parse(fromUri));
        // The stream for the second attempt is opened first, and the retry uses the same sample
        // size; only the cleared cache differs.
        ImageLoader.getInstance().clearCache();
        resizedUri = decodeAndResize(in, fromUri, destination, decodingOptions);
        // Each further failure doubles the sample size again. Continuing the 4000x3000 example,
        // retries use sample size 4 (1000x750) and 8 (500x375); the next halving gives 250, which
        // is below 500, so the exception is thrown before a fourth retry.
        while (resizedUri == null) {
            width /= 2;
            height /= 2;
            decodingOptions.inSampleSize *= 2;

            if (Math.max(width, height) < maxDimen / 2) {
                // The stream opened for the last failed attempt is still open when this throws.
                throw new PrividorException("Not enough memory to resize image.");
            }
            IoUtils.closeQuietly(in);
            in = MediaUriResolver.getInstance().openInputStream(Uri.parse(fromUri));
            resizedUri = decodeAndResize(in, fromUri, destination, decodingOptions);
        }
        IoUtils.closeQuietly(in);

        return resizedUri;
    }

    private Uri decodeAndResize(InputStream in, String fromUri, File destination, BitmapFactory.Options decodingOptions) {
        try {
            // The bitmap is decoded at 1/inSampleSize of the source size. A null result or an
            // OutOfMemoryError both lead to null, which resizeImageToFit treats as the signal to
            // retry.
            Bitmap resizedBitmap = BitmapFactory.decodeStream(in, null, decodingOptions);
            if (resizedBitmap != null) {
                AppLogger.logInfo(TAG, "BitmapFactory.decodeStream returned bitmap for decodingOptions samplesize: " + decodingOptions.inSampleSize);
                return saveBitmapWithExif(fromUri, resizedBitmap, destination);
            }

            AppLogger.logInfo(TAG, "BitmapFactory.decodeStream returned null for decodingOptions samplesize: " + decodingOptions.inSampleSize);
        } catch (OutOfMemoryError e) {
            AppLogger.logInfo(TAG, "BitmapFactory.decodeStream out of memory error: " + e.toString());
        }
        return null;
    }

    public Uri saveBitmapAsJpeg(Bitmap bitmap, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is passed; compress writes the whole JPEG into the stream before the
            // file URI is formed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return Uri.fromFile(file);
        } catch (IOException e) {
            Toaster.showShortToastRes(context, R.string.error_photo_external_storage);
        } finally {
            // The finally block flushes and closes the stream before the returned URI reaches the
            // caller, so the file is complete when it is used.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    // no possible recovery
                }
            }
        }
        return null;
    }

    private Uri saveBitmapWithExif(String imageUriPath, Bitmap resizedBitmap, File destination) {
        Uri resizedUri;
        try {
            // convert the resized bitmap to a byte array, and release the
            // bitmap memory.
            ByteArrayOutputStream imageAsByteOutput = new ByteArrayOutputStream();
            // The bitmap is encoded at quality 80 and recycled right away to free its pixel
            // memory; it must not be drawn or reused after this call.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, imageAsByteOutput);
            resizedBitmap.recycle();
            byte[] imageBytes = imageAsByteOutput.toByteArray();

            // Copy the EXIF data of the source image into the resized JPEG, if there is any.
            InputStream metadataIn = MediaUriResolver.getInstance().openInputStream(Uri.parse(imageUriPath));
            Object rawMetadata;
            try {
                // The source is opened a second time because the decode stream has already been
                // consumed; only metadata is read here.
                rawMetadata = org.apache.commons.imaging.Imaging.getMetadata(metadataIn, null, null);
            } finally {
                IoUtils.closeQuietly(metadataIn);
            }
            // Only JPEG metadata carrying an EXIF directory yields an output set. PNG, GIF or
            // EXIF-less sources leave outputSet null, and the compressed bytes are written
            // unchanged.
            org.apache.commons.imaging.formats.jpeg.JpegImageMetadata imageInfo = rawMetadata instanceof org.apache.commons.imaging.formats.jpeg.JpegImageMetadata
                    ? (org.apache.commons.imaging.formats.jpeg.JpegImageMetadata) rawMetadata : null;
            org.apache.commons.imaging.formats.tiff.TiffImageMetadata metadata = imageInfo != null ? imageInfo.getExif() : null;
            org.apache.commons.imaging.formats.tiff.write.TiffOutputSet outputSet = metadata != null ? metadata.getOutputSet() : null;
            if (outputSet != null) {
                imageAsByteOutput.flush();
                imageAsByteOutput.close();
                ByteArrayOutputStream imageStreamFinal = new ByteArrayOutputStream();
                ExifRewriter exifRewriter = new ExifRewriter();
                // The lossless rewrite replaces only the EXIF segment and keeps the encoded image
                // data, so the quality 80 pixels are not re-encoded.
                exifRewriter.updateExifMetadataLossless(imageBytes, imageStreamFinal, outputSet);
                imageBytes = imageStreamFinal.toByteArray();
            }

            if (imageBytes != null) {
                // The returned URI is built by MediaUriResolver's FILE scheme prefix from the
                // destination path, not by Uri.fromFile.
                resizedUri = Uri.parse(MediaUriResolver.UriScheme.FILE.prefixed(destination.getPath()));
                // Opening the stream truncates the destination, so each retry in resizeImageToFit
                // overwrites the previous attempt's file.
                final OutputStream os = new BufferedOutputStream(new FileOutputStream(destination));
                try {
                    os.write(imageBytes);
                } finally {
                    IoUtils.closeQuietly(os);
                }
                return resizedUri;
            }
        } catch (ImageReadException | IOException | ImageWriteException e) {
            AppLogger.logError(TAG, "Error while writing resized image.", e);
        }

        AppLogger.logInfo(TAG, "saveBitmapWithFileExifMetadata returned null");
        return null;
    }

    public static int getTargetWidth(ImageView imageView) {
        int width = 0;
        if (imageView != null) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Fallback order: the laid-out width when the layout width is not WRAP_CONTENT, then
            // the layout parameter itself, then the view's private maximum width. MATCH_PARENT is
            // negative, so it fails the positive test and passes on to the maximum-width step.
            if (params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                width = imageView.getWidth();
            }
            if (width <= 0 && params != null) {
                width = params.width;
            }
            if (width <= 0) {
                width = readViewLimit(imageView, "mMaxWidth");
            }
        }
        return width;
    }

    public static int getTargetHeight(ImageView imageView) {
        int height = 0;
        if (imageView != null) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Same fallback order as getTargetWidth, applied to the height fields.
            if (params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = imageView.getHeight();
            }
            if (height <= 0 && params != null) {
                height = params.height;
            }
            if (height <= 0) {
                height = readViewLimit(imageView, "mMaxHeight");
            }
        }
        return height;
    }

    /**
     * Reads a private ImageView field through reflection. Values of 0 or less, or exactly
     * Integer.MAX_VALUE, are treated as no limit and give 0. A missing or inaccessible field is
     * logged and also gives 0.
     */
    private static int readViewLimit(Object object, String name) {
        int result = 0;
        try {
            Field field = ImageView.class.getDeclaredField(name);
            field.setAccessible(true);
            int checked = (int) field.get(object);
            if (checked > 0 && checked < Integer.MAX_VALUE) {
                result = checked;
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "Error getting image view field: ", e);
        }
        return result;
    }

    public static void fitDrawableToView(Drawable image, ImageView view, boolean center) {
        if (view == null) {
            return;
        }

        // If any of these sizes is 0, the division below yields 0, infinity or NaN, so the view
        // should be laid out or carry explicit bounds first.
        int viewWidth = getTargetWidth(view);
        int viewHeight = getTargetHeight(view);
        int imageWidth = image.getIntrinsicWidth();
        int imageHeight = image.getIntrinsicHeight();

        view.setImageDrawable(image);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Matrix matrix = new Matrix();

        // Takes the larger ratio, so the image covers the whole view and overflows in one
        // direction. For a 300x200 view and a 600x600 image the scale is max(0.5, 0.333) = 0.5,
        // giving 300x300.
        float scale = Math.max((float) viewWidth / (float) imageWidth, (float) viewHeight / (float) imageHeight);
        float scaledImageWidth = scale * imageWidth; // Only for centering the image.
        float scaledImageHeight = scale * imageHeight;

        matrix.setScale(scale, scale);
        if (center) {
            // Translate after scale to keep the image in the center.
            matrix.postTranslate((viewWidth - scaledImageWidth) * 0.5f, (viewHeight - scaledImageHeight) * 0.5f);
        }
        view.setImageMatrix(matrix);
    }

    /*
     * Starts the photo edit activity passing along the image uri.
     */
    public void startProfilePhotoEdit(ActivityLauncher activity, Intent photoIntent, int maxPixelWidth) {
        // Works on the app-wide photo manager from AccountManager, not on this instance, so its
        // pendingUri and context are the ones used.
        ImageService imageService = AccountManager.getInstance().getPhotoManager();
        final ImageSource imageSource = imageService.getImageSource(photoIntent);
        if (!isSupportedSource(imageSource)) {
            AccountManager.getInstance().showToastResource(R.string.error_image_unknown_type);
        } else {
            // The persistable grant is taken before the edit activity starts, so the edit activity
            // can still read the URI; the edit result returns with request code 37.
            imageService.takePersistableUriPermission(photoIntent);
            activity.startActivityForResult(EditProfilePhotoActivity.createIntent(AccountManager.getInstance().getContext(), imageSource.uri, maxPixelWidth), 37);
        }
    }

    public Point readImageSize(String fileUri) throws IOException {
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header into outWidth and outHeight without allocating
        // pixels. If the header cannot be decoded both values are -1, and that is what the
        // returned Point holds.
        sizeOptions.inJustDecodeBounds = true;
        InputStream in = MediaUriResolver.getInstance().openInputStream(Uri.parse(fileUri));
        BitmapFactory.decodeStream(in, null, sizeOptions);
        in.close();
        return new Point(sizeOptions.outWidth, sizeOptions.outHeight);
    }

    public ImageSource saveVideoFrame(Context context, Uri videoUri) {
        if (videoUri == null) {
            return null;
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap videoThumbnail = null;
        try {
            // Any failure while opening or reading the video is logged, and the method returns
            // null; release errors are ignored so cleanup cannot mask that result.
            mmr.setDataSource(context, videoUri);
            // getFrameAtTime with no argument returns a representative frame chosen by the
            // retriever, not a specific timestamp.
            videoThumbnail = mmr.getFrameAtTime();
        } catch (Exception e) {
            AppLogger.logInfo(TAG, "Failed to get frame from video.", e);
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
            }
        }

        if (videoThumbnail == null) {
            return null;
        }

        FileOutputStream out = null;
        File thumbnailFile = null;
        try {
            // Saved as lossless PNG in a new temp file; creating that file also replaces
            // pendingUri.
            thumbnailFile = createTempImageFile(generateFileName(), "image/png");
            out = new FileOutputStream(thumbnailFile);
            videoThumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The stream is closed in finally before the returned source reaches the caller.
            return new ImageSource(Uri.fromFile(thumbnailFile), "image/png");
        } catch (Exception e) {
            AppLogger.logInfo(TAG, "Failed create file for video frame.", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // no possible recovery
                }
            }
        }
        return null;
    }

    /**
     * Same frame extraction as saveVideoFrame, but reading from a file descriptor and returning
     * the bitmap without writing a file; null descriptor or any failure gives null.
     */
    public Bitmap getVideoFrame(FileDescriptor fd) {
        if (fd == null) {
            return null;
        }

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap videoThumbnail = null;
        try {
            mmr.setDataSource(fd);
            videoThumbnail = mmr.getFrameAtTime();
        } catch (Exception e) {
            AppLogger.logInfo(TAG, "Failed to get frame from video.", e);
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
            }
        }

        if (videoThumbnail == null) {
            return null;
        }

        return videoThumbnail;
    }

    public static void launchPendingIntent(ActivityLauncher activity) {
        // Uses the app-wide photo manager, so the photo file's URI is recorded in that instance's
        // pendingUri, which getImageSource on the same instance reads when the result comes back
        // under request code 11.
        Intent takePictureIntent = AccountManager.getInstance().getPhotoManager().createCameraIntent();
        if (takePictureIntent != null) {
            activity.startActivityForResult(takePictureIntent, 11);
        }
    }

    public static long getMaxUploadBytes(Context context) {
        // The preference stores megabytes as an int, and the result uses decimal megabytes. The
        // default 50 gives 50 * 1000000 = 50,000,000 bytes.
        return context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).getInt("MAX_FILE_UPLOAD_SIZE", 50) * 1000000;
    }

    /*
     * Copies the cached image for the specified imageUrl to tempFile and returns
     * a file provider URI for it.
     */
    public Uri copyCachedImage(String imageUrl, File tempFile) {
        InputStream inStream = null;
        FileOutputStream outputStream = null;
        try {
            // The image must already be in ImageLoader's disk cache. The stream is copied whole
            // into tempFile, and a content URI from the configured FileProvider authority is
            // returned so other apps can read it.
            inStream = ImageLoader.getInstance().openStream(imageUrl);
            outputStream = new FileOutputStream(tempFile);
            ByteStreams.copy(inStream, outputStream);
            Log.d(TAG, "Cached bitmap file saved to: " + Uri.fromFile(tempFile));
            return FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), tempFile);
        } catch (IOException e) {
            // A cache miss or a failed copy both end here; both streams are still closed by the
            // finally block.
            AppLogger.logError(TAG, "Failed to copy image from disk cache; either we couldn't cache it, or the file copy failed.", e);
            return null;
        } finally {
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(inStream);
        }
    }

    // Download the file content at the href to on device store.
    @SuppressWarnings("WeakerAccess")
    public static boolean enqueueDownload(Context context, String mimeType, String downloadHref, String fileName) {
        // DownloadManager runs the transfer and shows a notification that stays after completion.
        // The target is the public Downloads directory, with a subpath built from the mime type's
        // folder and the file name and then passed through Uri.encode.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadHref));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setTitle(fileName);
        request.setMimeType(mimeType);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Uri.encode(buildFolderPath(mimeType) + "/" + fileName));
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.enqueue(request);
        }
        // Returns true even when the download service is unavailable and nothing was queued, so
        // the result does not confirm that a download started.
        return true;
    }

    public String getDefaultMimeType() {
        // Used for camera results that arrive without data, matching the "image/jpeg" file
        // createCameraIntent prepares.
        return "image/jpeg";
    }

    /**
     * Picks a subfolder from the mime type prefix under a fixed root. For example "image/png"
     * gives the root plus "/Images", while null or an unlisted type such as "text/plain" gives the
     * bare root.
     */
    private static String buildFolderPath(String mimeType) {
        String folderPrefix = "";
        if (mimeType != null) {
            if (mimeType.startsWith("audio")) {
                folderPrefix = "/Audio";
            } else if (mimeType.startsWith("image")) {
                folderPrefix = "/Images";
            } else if (mimeType.startsWith("video")) {
                folderPrefix = "/Videos";
            } else if (mimeType.startsWith("application")) {
                folderPrefix = "/Files";
            }
        }
        return "/Zinc" + folderPrefix;
    }

    public void scanMediaFile(Uri file) {
        // Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the file, so
        // it appears in gallery and media queries.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(file);
        context.sendBroadcast(mediaScanIntent);
    }
}
