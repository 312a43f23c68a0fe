/*
 * Shows a single image full-screen, loaded either from a message (an id plus an optional
 * MessageInfo) or from MediaDetailArgs. onCreate fills the URL, type, sender and timestamp fields,
 * then displayImage picks the quickest source: a cached resized image, a synchronously sampled
 * full image, or a background ImageLoadTask. ResizedImageTask may later swap in a wider image on
 * the same PhotoViewAttacher. Tapping the image slides the toolbar in or out. The menu shares a
 * copy of the cached image, returns the content URL for editing, or saves the image once storage
 * permission is held.
 */
package com.prividor.android.photos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ShareActionProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.permissions.StoragePermissionsModalActivity;

import java.io.File;
import java.lang.ref.WeakReference;

import app.core.AccountManager;
import app.core.AppLogger;
import app.cache.query.ConversationStore;
import app.core.util.Preconditions;
import app.model2.Contact;
import app.model2.MessageInfo;
import app.util.MediaUriResolver;
import app.util.TimeFormats;

public class PhotoDetailActivity extends ToolbarActivity {
    /**
     * The full and resized URL/MIME pairs are filled only on the message path; displayImage fills
     * in or reshuffles them before loading.
     */
    String fullImageUrl, fullImageMimeType;
    String resizedImageUrl, resizedImageMimeType;
    @BindView(R.id.photo_detail_image)
    ImageView _imageView;
    @BindView(R.id.action_bar_photo_detail_sender)
    TextView _senderView;
    @BindView(R.id.action_bar_photo_detail_timestamp)
    TextView _timestampView;
    private String contentUrl;
    private String fileName;
    private String contentType;
    private String senderName;
    private long timestamp;
    private ShareActionProvider shareActionProvider;
    /**
     * Starts as VISIBLE; any other value means the toolbar has been slid up out of view.
     */
    private int barsVisibility = View.VISIBLE;

    /**
     * Returns the message's display URL, which loadMessageDetails uses as the full-image URL.
     */
    private static String getMessageSender(MessageInfo message) {
        return message.getDisplayUrl();
    }

    /**
     * Non-GIF images with a resize template get a URL sized to the maximum dimension on both
     * sides; GIFs, or messages without a template, use the remote image URL.
     */
    private static String getImageUrl(MessageInfo message) {
        Preconditions.checkArgument(message.isImage());
        ImageService photoUtils = AccountManager.getInstance().getPhotoManager();
        String resizeUrlTemplate = message.getResizeUrl();
        boolean isGif = message.isGif();
        String url;
        //Load the image by resizeUrl if the image is not a gif.
        if (!isGif && resizeUrlTemplate != null) {
            url = photoUtils.expandResizeTemplate(resizeUrlTemplate,
                    photoUtils.getMaxDimension(),
                    photoUtils.getMaxDimension());
        } else {
            url = message.getRemoteImageUrl();
        }
        return url;
    }

    private void bindHeader() {
        _senderView.setText(senderName);
        _timestampView.setText(TimeFormats.formatMessageTime(this, timestamp, false));
    }

    private void setupImage() {
        displayImage(_imageView);
    }

    private void saveImage() {
        ImageService.enqueueDownload(this, contentType, contentUrl, fileName);
    }

    /**
     * Returns true only when storage access is already granted. Otherwise it asks the system the
     * first time, or opens the rationale modal once the rationale has been shown, and returns
     * false so the caller does not save now.
     */
    private boolean checkStoragePermission() {
        PermissionHelper helper = AccountManager.getInstance().getPermissionManager();

        if (helper.hasStorage()) {
            return true;
        }

        if (!helper.isStorageRationaleShown()) {
            helper.requestStorage(this);
        } else {
            startActivityForResult(StoragePermissionsModalActivity.createIntent(this), REQUEST_SAVE_POPUP);
        }

        return false;
    }

    /**
     * The name is fixed apart from the extension, so each share overwrites the previous copy of
     * the same type.
     */
    private File getCacheFile(String ext) {
        return new File(getExternalCacheDir(), "orbix_image." + ext);
    }

    private void prepareShare() {
        // The provider exists only after onCreateOptionsMenu, and contentUrl is set in onCreate,
        // so both must be present before the copy task starts.
        if (shareActionProvider != null && contentUrl != null) {
            new ShareImageTask().executeOnExecutor(AccountManager.getInstance().getExecutor());
        } else {
            AppLogger.logWarning(TAG, "Could not set share action provider content! %s, %s", shareActionProvider, contentUrl);
        }
    }

    private void toggleBars() {
        if (barsVisibility == View.VISIBLE) {
            hideToolbar();
        } else {
            ensureToolbar();
        }
    }

    @Override
    public void hideToolbar() {
        // Any value other than View.VISIBLE (0) makes animateBars slide the toolbar up.
        animateBars(1);
    }

    public void ensureToolbar() {
        animateBars(View.VISIBLE);
    }

    /**
     * State is recorded before animating, so a repeated call in the same direction does nothing.
     * Showing moves the toolbar to 0, and hiding moves it up by its own height, over 300 ms with
     * deceleration.
     */
    protected void animateBars(int visibility) {
        if (visibility == barsVisibility) {
            return;
        }
        barsVisibility = visibility;

        if (visibility == View.VISIBLE) {
            getToolbar().animate().translationY(0)
                    .setDuration(300).setInterpolator(new DecelerateInterpolator());
        } else {
            getToolbar().animate().translationY(-getToolbarHeight())
                    .setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }

    /**
     * Makes frame animations loop, and setVisible with restart true starts them from the first
     * frame; other drawables are left untouched.
     */
    private static void startAnimationDrawable(Drawable drawable) {
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.setOneShot(false);
            animationDrawable.setVisible(true, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before inflating the layout, so nothing else in onCreate runs when a login
        // redirect happens.
        if (redirectToLoginIfNeeded()) {
            return;
        }

        setContentView(R.layout.activity_photo_detail);

        ButterKnife.bind(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        setToolbarTitle((String) null);

        Intent intent = getIntent();
        // A missing id reads as 0, which selects the MediaDetailArgs path.
        long messageId = intent.getLongExtra(PHOTO_MESSAGE_ID, 0);

        // Image details come either from a message (by id, optionally with the message itself)
        // or from MediaDetailArgs.
        if (messageId == 0) {
            Bundle args = intent.getExtras();
            if (args == null) {
                AppLogger.logWarning(TAG, "PhotoDetailActivity invoked with empty photo details");
                finish();
                return;
            }
            MediaDetailArgs details = args.getParcelable(PHOTO_DETAILS);
            details.validate();
            contentUrl = details.getContentUrl();
            contentType = details.getContentType();
            senderName = details.getSenderName();
            timestamp = details.getTimestamp();

            if (contentUrl == null || contentUrl.isEmpty()) {
                AppLogger.logWarning(TAG, "PhotoDetailActivity invoked with empty content Url");
                finish();
            }
        } else {
            Bundle args = intent.getExtras();
            if (args == null) {
                AppLogger.logWarning(TAG, "PhotoDetailActivity invoked with empty photo details");
                finish();
            }
            // The message extra may be null, in which case loadMessageDetails looks it up by id.
            MessageInfo messageInfo = args.getParcelable(PHOTO_MESSAGE);
            loadMessageDetails(messageId, messageInfo);
        }

        setupImage();
        bindHeader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_detail_actions, menu);

        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        MenuItem editItem = menu.findItem(R.id.menu_item_edit);

        // Editing is allowed only for static image types; the icon alpha, 255 for full and 110 for
        // dimmed, mirrors the enabled state.
        if (ImageService.isStaticImageType(contentType)) {
            editItem.setEnabled(true);
            editItem.getIcon().setAlpha(255);
        } else {
            editItem.setEnabled(false);
            editItem.getIcon().setAlpha(110);
        }

        shareActionProvider = (ShareActionProvider) androidx.core.view.MenuItemCompat.getActionProvider(shareItem);
        prepareShare();
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            // Editing returns the content URL as the result data with RESULT_OK.
            case R.id.menu_item_edit: {
                setResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(contentUrl)));
                finish();
                return true;
            }
            case R.id.photo_detail_save: {
                if (checkStoragePermission()) {
                    saveImage();
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A missing contact gives an empty sender name. The full image is always treated as JPEG,
     * while the resized image keeps the message's own content type.
     */
    private void loadMessageDetails(long messageId, MessageInfo messageInfo) {
        ConversationStore store = AccountManager.getInstance().requireAccountData();
        if (messageInfo == null) {
            messageInfo = store.getMessageById(messageId);
        }
        Contact contact = store.getContactById(messageInfo.getContactId());
        if (!messageInfo.isImage()) {
            AppLogger.logWarning(TAG, "PhotoDetailActivity invoked with non-image message or could not find contact.");
            finish();
            return;
        }
        fullImageUrl = getMessageSender(messageInfo);
        fullImageMimeType = "image/jpeg";
        resizedImageUrl = getImageUrl(messageInfo);
        resizedImageMimeType = messageInfo.getContentType();
        contentUrl = messageInfo.getRemoteImageUrl();
        contentType = messageInfo.getContentType();
        timestamp = messageInfo.getTimestamp();
        senderName = contact == null ? "" : contact.getDisplayName();
        fileName = messageInfo.getDownloadFileName();
    }

    /**
     * Wraps the view in a PhotoViewAttacher for zoom and pan and routes taps to toggleBars; the
     * attacher is returned so a later ResizedImageTask can swap the drawable in place.
     */
    private uk.co.senab.photoview.PhotoViewAttacher attachImage(ImageView imageView, Drawable drawable) {
        imageView.setImageDrawable(drawable);

        startAnimationDrawable(drawable);

        uk.co.senab.photoview.PhotoViewAttacher photoViewAttacher = new uk.co.senab.photoview.PhotoViewAttacher(imageView);
        photoViewAttacher.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                toggleBars();
            }
        });

        return photoViewAttacher;
    }

    private void displayImage(final ImageView imageView) {
        // Set up full and resized image URIs.
        if (fullImageUrl == null && resizedImageUrl == null) {
            AppLogger.logInfo(TAG, "Unable to produce resize image URIs. Fall back to the full image.");
            fullImageUrl = contentUrl;
            fullImageMimeType = contentType;
        } else if (fullImageUrl == null) {
            fullImageUrl = resizedImageUrl;
            fullImageMimeType = resizedImageMimeType;
            resizedImageUrl = null;
            resizedImageMimeType = null;
        }

        // If the resized image is cached, load it synchronously and return.
        if (resizedImageUrl != null) {
            Drawable drawable = ImageLoader.getInstance().loadCachedDrawable(resizedImageUrl, resizedImageMimeType);

            if (drawable != null) {
                attachImage(imageView, drawable);
                return;
            }
        }

        // If not, try a sampled full image; otherwise load the image on a background thread.
        if (!"image/gif".equals(fullImageMimeType)) {
            // The sample is bounded by the maximum dimension in width and by the thumbnail size in
            // height.
            int maxWidth = MessageInfo.getMaxDimension();
            int maxHeight = MessageInfo.getThumbnailSize();

            Drawable drawable = ImageLoader.getInstance().getSampledDrawable(fullImageUrl, maxWidth, maxHeight);

            if (drawable != null) {
                uk.co.senab.photoview.PhotoViewAttacher photoViewAttacher = attachImage(imageView, drawable);

                if (resizedImageUrl == null) {
                    return;
                }

                // The sampled image's width is passed along so the resized image replaces it only
                // if it is at least that wide.
                new ResizedImageTask(resizedImageUrl, resizedImageMimeType, photoViewAttacher,
                        drawable.getIntrinsicWidth())
                        .executeOnExecutor(AccountManager.getInstance().getExecutor());
                return;
            }
        }

        new ImageLoadTask(this, fullImageUrl,
                fullImageMimeType,
                resizedImageUrl,
                resizedImageMimeType,
                imageView)
                .executeOnExecutor(AccountManager.getInstance().getExecutor());
    }

    // Loads the resized image in the background and swaps it in when it is at least as wide as the current one.
    private static class ResizedImageTask extends AsyncTask<Void, Void, Drawable> {
        private uk.co.senab.photoview.PhotoViewAttacher target;
        private String url;
        private String mimeType;
        private int targetWidth;

        public ResizedImageTask(String url,
                                String mimeType,
                                uk.co.senab.photoview.PhotoViewAttacher photoViewAttacher,
                                int oldWidth) {

            this.url = url;
            this.mimeType = mimeType;
            target = photoViewAttacher;
            targetWidth = oldWidth;
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            if ("image/gif".equals(mimeType)) {
                return ImageLoader.getInstance().loadGif(url);
            }

            int maxDimension = AccountManager.getInstance().getPhotoManager().getMaxDimension();
            return ImageLoader.getInstance().loadSizedDrawable(url, maxDimension, maxDimension);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (drawable != null) {
                // For example, a current width of 400 and a loaded width of 1600 give a scale of
                // 4, while anything narrower gives a scale below 1 and is discarded.
                float scale = ((float) drawable.getIntrinsicWidth()) / ((float) targetWidth);

                if (scale < 1) {
                    return;
                }

                target.getImageView().setImageDrawable(drawable);
                // The display matrix is copied before update(), which resets it, then restored,
                // and the scale is applied on top.
                Matrix matrix = new Matrix();
                matrix.set(target.getDisplayMatrix());
                target.update();
                target.setDisplayMatrix(matrix);
                target.setScale(scale);

                startAnimationDrawable(drawable);
            }
        }
    }

    // Loads the image in the background; on success the resized image is loaded next,
    // on failure the resized image is tried instead.
    private static class ImageLoadTask extends AsyncTask<Void, Void, Drawable> {
        /**
         * Held weakly so a pending task does not keep a finished activity alive; both callbacks
         * stop early once it has been cleared.
         */
        private WeakReference<PhotoDetailActivity> activityRef;
        private String url, mimeType, resizedUrl, resizedMimeType;
        private ImageView imageView;

        public ImageLoadTask(PhotoDetailActivity context, String url, String mimeType,
                             String resizedUrl, String resizedMimeType,
                             ImageView view) {
            activityRef = new WeakReference<>(context);

            this.url = url;
            this.mimeType = mimeType;

            this.resizedUrl = resizedUrl;
            this.resizedMimeType = resizedMimeType;

            this.imageView = view;
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            if (activityRef.get() == null) {
                return null;
            }

            if ("image/gif".equals(mimeType)) {
                return ImageLoader.getInstance().loadGif(url);
            } else {
                int maxWidth = MessageInfo.getMaxDimension();
                int maxHeight = MessageInfo.getThumbnailSize();
                return ImageLoader.getInstance().loadSizedDrawable(url, maxWidth, maxHeight);
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            PhotoDetailActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            if (drawable != null) {
                uk.co.senab.photoview.PhotoViewAttacher photoViewAttacher = activity.attachImage(imageView, drawable);

                // On success, the resized image is loaded next as an upgrade; on failure, it is
                // retried as the main image with no further resized URL, so the chain stops after
                // one retry.
                if (resizedUrl != null) {
                    new ResizedImageTask(resizedUrl, resizedMimeType,
                            photoViewAttacher,
                            drawable.getIntrinsicWidth())
                            .executeOnExecutor(AccountManager.getInstance().getExecutor());
                }
            } else {
                // Load the resized image.
                if (resizedUrl != null) {
                    new ImageLoadTask(activity, resizedUrl, resizedMimeType, null, null,
                            imageView)
                            .executeOnExecutor(AccountManager.getInstance().getExecutor());
                }
            }
        }
    }

    /**
     * Non-static so it can read the activity's content URL and type. The cached image is copied
     * into the external cache under an extension taken from the MIME type, and a null Uri leaves
     * the share intent unset.
     */
    private class ShareImageTask extends AsyncTask<Void, Void, Uri> {
        @Override
        protected Uri doInBackground(Void... voids) {
            ImageService photoUtils = AccountManager.getInstance().getPhotoManager();
            String url = PhotoDetailActivity.this.contentUrl;
            String mime = PhotoDetailActivity.this.contentType;
            String ext = MediaUriResolver.getExtensionFromMimeType(mime);
            return photoUtils.copyCachedImage(url, getCacheFile(ext));
        }

        @Override
        protected void onPostExecute(Uri shareUri) {
            if (shareUri == null) {
                return;
            }

            Intent shareIntent = new Intent().setAction(Intent.ACTION_SEND)
                    .putExtra(Intent.EXTRA_STREAM, shareUri)
                    .setType(PhotoDetailActivity.this.contentType);

            PhotoDetailActivity.this.shareActionProvider.setShareIntent(shareIntent);
        }
    }

    private static final String TAG = "PhotoDetailActivity";
    private static final String PHOTO_MESSAGE_ID = "PHOTO_MESSAGE_ID";
    private static final String PHOTO_MESSAGE = "PHOTO_MESSAGE";
    private static final String PHOTO_DETAILS = "PHOTO_DETAILS";
    /**
     * Request code used when opening the storage rationale modal.
     */
    private static final int REQUEST_SAVE_POPUP = 8;

    /**
     * message may be null, but messageId must be non-zero, or onCreate takes the MediaDetailArgs
     * path.
     */
    public static Intent createIntent(Context context, long messageId, MessageInfo message) {
        Intent intent = new Intent(context, PhotoDetailActivity.class);
        intent.putExtra(PHOTO_MESSAGE_ID, messageId);
        Bundle bundle = new Bundle();
        bundle.putParcelable(PHOTO_MESSAGE, message);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * No id extra is written, so onCreate reads 0 and uses these details.
     */
    public static Intent createIntent(Context context, MediaDetailArgs args) {
        Intent intent = new Intent(context, PhotoDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(PHOTO_DETAILS, args);
        intent.putExtras(bundle);
        return intent;
    }
}
