/*
 * Shows a preview of a picked photo or video and hands its Uri back to the caller once the user
 * confirms. onCreate gets an ImageSource for the launching intent from the photo manager, and
 * initViews then builds the title and either an image preview or a video preview with a poster
 * frame and tap-to-play. Send returns a photo at once. For a video, sendOrCompressMedia either
 * size-checks the original or transcodes it into a file under the public Movies folder, with
 * transcoder callbacks driving the compress bar until checkFileSizeAndSend finishes with RESULT_OK
 * or backs out with RESULT_BACK. The SHOULD_COMPRESS_KEY extra is read in several places, and its
 * default is true in onBackPressed but false elsewhere.
 */
package com.prividor.android.photos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.prividor.android.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import app.core.AccountManager;
import app.core.AppLogger;
import app.util.ActivityTransitions;
import app.util.IoUtils;
import app.util.MediaUriResolver;
import app.util.Toaster;

/**
 * The PhotoAndVideoConfirmationActivity displays the photo or video that the user is about to send
 * in an image view or a video view, respectively.  If the user wishes to send the photo/video, they
 * click "Send" and the user is returned to the previous activity.
 */
public class PhotoAndVideoConfirmationActivity extends AppCompatActivity {
    private TextView conversationTitleView;
    private VideoView videoView;
    /**
     * Set in onCreate before initViews runs, because isVideo, setTitleText and both preview
     * builders read its Uri and MIME type.
     */
    private ImageService.ImageSource photoRequest;
    /**
     * Hidden as soon as a video preview is built, or once a photo finishes loading.
     */
    private View imageLoadingProgress;
    private ProgressBar compressProgressBar;
    /**
     * Assigned only when compression starts; onCompressionFinished builds the result Uri from it.
     */
    private File compressedFile;

    /**
     * videoView is assigned only in the video branch, so for photos it stays null;
     * onSaveInstanceState checks for that, while showCompressingState is reached only on the video
     * path.
     */
    private void setupMediaView() {
        if (isVideo()) {
            videoView = findViewById(R.id.confirm_video_view);
            View playButton = findViewById(R.id.confirm_video_play_button);
            setupVideoPreview(photoRequest.uri, playButton);
        } else {
            ImageView imageView = findViewById(R.id.confirm_photo_image);
            String mimeType = MediaUriResolver.getInstance().getMimeType(photoRequest.uri);
            loadImagePreview(photoRequest.uri, mimeType, imageView);
        }
    }

    /**
     * The bulletins flag takes precedence. Otherwise a conversation name is formatted into
     * confirm_photo_title for both photos and videos, and without a name a generic label is chosen
     * by media type.
     */
    private void setTitleText() {
        if (getIntent().getBooleanExtra(BULLETINS_KEY, false)) {
            String title = isVideo() ? getResources().getString(R.string.confirm_video_label_bulletins) : getResources().getString(R.string.confirm_photo_label_bulletins);
            conversationTitleView.setText(title);
        } else {
            String conversationName = getIntent().getStringExtra(CONVERSATION_TITLE_KEY);
            String title;
            if (conversationName != null) {
                title = getResources().getString(R.string.confirm_photo_title, conversationName);
            } else {
                title = isVideo() ? getResources().getString(R.string.confirm_video_label) : getResources().getString(R.string.confirm_photo_label);
            }
            conversationTitleView.setText(title);
        }
    }

    /**
     * Runs on the first transcoder progress callback. It hides every button, including the send
     * spinner, and removes the container's click listener so playback cannot be restarted while
     * transcoding.
     */
    private void showCompressingState() {
        getCancelButton().setVisibility(View.INVISIBLE);
        getSendButton().setVisibility(View.INVISIBLE);
        getSendProgressButton().setVisibility(View.INVISIBLE);
        findViewById(R.id.confirm_video_container).setOnClickListener(null);
        findViewById(R.id.confirm_video_play_button).setVisibility(View.GONE);
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        compressProgressBar.setVisibility(View.VISIBLE);
        conversationTitleView.setText(R.string.compress_video_label);
    }

    /**
     * Fills the bar, then size-checks and sends the transcoded file rather than the original.
     */
    private void onCompressionFinished() {
        compressProgressBar.setProgress(100);
        checkFileSizeAndSend(Uri.fromFile(compressedFile));
    }

    /**
     * Only videos reach this method. There are three outcomes: send the original when compression
     * is off, transcode on API 18 and above, or send the original on older devices.
     */
    private void sendOrCompressMedia() {
        boolean shouldCompress = getIntent().getBooleanExtra(SHOULD_COMPRESS_KEY, false);
        // If this is a photo or video that shouldn't be compressed, then return it without modification.
        if (!shouldCompress) { // send the video as it is without performing compression.
            checkFileSizeAndSend(getIntent().getData());
        }
        // If the Android version is recent enough, compress the video.
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Output goes into a subfolder of the shared Movies directory, which is created if
            // absent.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Orbix");
            if (!dir.exists()) dir.mkdirs();
            String fileName = photoRequest.uri.getLastPathSegment().replace('/', '_') + "_compressed.mp4";
            compressedFile = new File(dir, fileName);
            transcodeVideo(photoRequest.uri, compressedFile);
        }
        // If the Android version is not recent enough, just send the video uncompressed.
        else {
            checkFileSizeAndSend(getIntent().getData());
        }
    }

    /**
     * A null MIME type counts as a photo.
     */
    private boolean isVideo() {
        return photoRequest.mimeType != null && photoRequest.mimeType.startsWith("video/");
    }

    /**
     * setContentView must come first because every lookup below depends on it.
     * onRestoreInstanceState calls this again, which re-inflates the layout and re-attaches all
     * listeners.
     */
    private void initViews() {
        setContentView(R.layout.activity_confirm_photo_and_video);
        imageLoadingProgress = findViewById(R.id.confirmation_image_loading_progress_bar);
        compressProgressBar = findViewById(R.id.compressVideo_progressBar);

        conversationTitleView = findViewById(R.id.confirm_photo_conversation_title);
        setTitleText();

        setupMediaView();

        // Both buttons are disabled before leaving so a second tap cannot send after cancelling,
        // or the reverse.
        getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logInfo(TAG, "Cancel photo or video");
                getCancelButton().setEnabled(false);
                getSendButton().setEnabled(false);
                getCancelButton().setVisibility(View.INVISIBLE);
                getCancelProgressButton().setVisibility(View.VISIBLE);
                onBackPressed();
            }
        });
        // Photos are returned directly from the intent data with no size check; only videos go
        // through compression and the size limit.
        getSendButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logInfo(TAG, "Send photo or video");
                getCancelButton().setEnabled(false);
                getSendButton().setEnabled(false);
            /*
            Update the progress buttons visibility
             */
                getSendButton().setVisibility(View.INVISIBLE);
                getSendProgressButton().setVisibility(View.VISIBLE);
                if (isVideo()) {
                    sendOrCompressMedia();
                } else {
                    finishWithResult(getIntent().getData());
                }
            }
        });
    }

    /**
     * These getters look the view up on every call instead of caching it, so they stay valid after
     * initViews re-inflates the layout.
     */
    public View getCancelButton() {
        return findViewById(R.id.confirm_photo_btn_cancel);
    }

    public View getCancelProgressButton() {
        return findViewById(R.id.confirm_photo_btn_progressBarCancel);
    }

    public View getSendButton() {
        return findViewById(R.id.confirm_photo_btn_send);
    }

    public View getSendProgressButton() {
        return findViewById(R.id.confirm_photo_btn_progressBarSend);
    }

    @Override
    public void onBackPressed() {
        // Defaults to true, so an intent without the extra never deletes anything; when the extra
        // is false, the file at the Uri's path is deleted, which only names a real file for
        // file-path Uris.
        boolean wasCompressed = getIntent().getBooleanExtra(SHOULD_COMPRESS_KEY, true);
        if (!wasCompressed) {
            File file = new File(photoRequest.uri.getPath());
            file.delete();
        }
        // RESULT_BACK lets the caller tell a back-out apart from RESULT_OK, and it is also the
        // result when checkFileSizeAndSend rejects a file as too large.
        setResult(RESULT_BACK);
        finish();
        ActivityTransitions.slideLeftToRight(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoRequest = AccountManager.getInstance().getPhotoManager().getImageSource(getIntent());
        initViews();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is only written while a video was playing, so photos and paused videos skip
        // this; the saved value is a playback position in milliseconds.
        if (savedInstanceState.containsKey(videoPositionKey)) {
            initViews();
            videoView.seekTo(savedInstanceState.getInt(videoPositionKey));
            videoView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logResourceMessage(R.string.screen_photos_confirmationScreen);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Playback is paused before its position is read so that the saved value matches where the
        // video stopped.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            outState.putInt(videoPositionKey, videoView.getCurrentPosition());
        }
    }

    private static final String TAG = "PhotoAndVideoConfirmationActivity";
    private static final String CONVERSATION_TITLE_KEY = "conversationTitle";
    private static final String videoPositionKey = "videoPositionKey";
    private static final String SHOULD_COMPRESS_KEY = "shouldCompressKey";
    private static final String BULLETINS_KEY = "isFromBulletins";
    /**
     * A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_BACK = 123;

    /**
     * conversationName may be null, in which case setTitleText falls back to the generic photo or
     * video label.
     */
    public static Intent createIntent(Context context, Uri photoUri, String conversationName, boolean shouldCompress) {
        return new Intent(context, PhotoAndVideoConfirmationActivity.class).setData(photoUri).putExtra(CONVERSATION_TITLE_KEY, conversationName).putExtra(SHOULD_COMPRESS_KEY, shouldCompress);
    }

    /**
     * Sets the bulletins flag, which makes setTitleText use the bulletin labels and ignore any
     * conversation name.
     */
    public static Intent createBulletinIntent(Context context, Uri photoUri, boolean shouldCompress, boolean isVideo) {
        return new Intent(context, PhotoAndVideoConfirmationActivity.class).setData(photoUri).putExtra(BULLETINS_KEY, true).putExtra(SHOULD_COMPRESS_KEY, shouldCompress);
    }

    private void finishWithResult(Uri photoUri) {
        // With the extra false (the default here) the Uri is registered with the photo manager as
        // pending before the result is returned; for a compressed video the Uri passed in is the
        // transcoded file.
        boolean wasCompressed = getIntent().getBooleanExtra(SHOULD_COMPRESS_KEY, false);
        if (!wasCompressed) {
            AccountManager.getInstance().getPhotoManager().setPendingUri(photoUri);
        }
        setResult(Activity.RESULT_OK, new Intent().setData(photoUri));
        finish();
        ActivityTransitions.exitToBottom(this);
    }

    /**
     * Loading waits for the first layout pass so the ImageView has a size, and the listener
     * removes itself after that first call. If the load is cancelled, a toast is shown and the
     * activity finishes without setting a result.
     */
    private void loadImagePreview(final Uri photoUri, final String mimeType, final ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Non-null only for GIFs; its presence is what makes the completion handler below
                // start a second, animated load.
                final ImageLoader.EmptyListener gifListener = "image/gif".equals(mimeType) ? new ImageLoader.EmptyListener() {
                    @Override
                    public void onLoadCompleted(String url, ImageView imageView, Drawable drawable, ImageLoader.LoadedFrom from) {
                        imageLoadingProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadCancelled(String url, ImageView imageView) {
                        imageLoadingProgress.setVisibility(View.GONE);
                    }
                } : null;

                ImageLoader.EmptyListener listener = new ImageLoader.EmptyListener() {
                    @Override
                    public void onLoadCompleted(String url, ImageView imageView, Drawable drawable, ImageLoader.LoadedFrom from) {
                        // The first load always requests "image/jpeg". For a GIF, completion
                        // starts a second display as "image/gif", and the progress bar is hidden
                        // only when that second load ends.
                        if (imageView != null && gifListener != null) {
                            ImageLoader.getInstance().display(imageView, url, "image/gif", new ImageLoader.FadingDisplayCallback(), gifListener);
                        } else {
                            imageLoadingProgress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadCancelled(String url, ImageView imageView) {
                        AccountManager.getInstance().showToastResource(R.string.error_photo_unable_to_load);
                        finish();
                    }
                };

                ImageLoader.DisplayCallback callback = ImageLoader.callbackForMimeType(mimeType);

                ImageLoader.getInstance().display(imageView, photoUri.toString(), "image/jpeg", callback, listener);
                imageView.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * The frame at time 0 becomes the poster background; it is cleared when playback starts and
     * restored, with a seek to 0, when playback completes. A container tap pauses if the play
     * button is hidden, and otherwise hides the button and resumes or starts playback.
     */
    private void setupVideoPreview(Uri mediaUri, final View playButton) {
        final View container = findViewById(R.id.confirm_video_container);
        container.setVisibility(View.VISIBLE);
        imageLoadingProgress.setVisibility(View.GONE);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, mediaUri);
        Bitmap videoBitmap = retriever.getFrameAtTime(0);
        try {
            retriever.release();
        } catch (IOException e) {
            AppLogger.logWarning(TAG, "Could not release the retriever: " + e);
        }
        final BitmapDrawable posterDrawable = new BitmapDrawable(videoBitmap);
        videoView.setBackgroundDrawable(posterDrawable);

        videoView.setVideoURI(mediaUri);
        videoView.requestFocus();
        videoView.seekTo(0);
        container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A hidden play button is taken to mean the video is playing.
                final int visibility = playButton.getVisibility();
                if (visibility == View.GONE) {
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    return;
                }

                playButton.setVisibility(View.GONE);
                if (videoView.isPlaying()) {
                    videoView.resume();
                } else {
                    videoView.setBackgroundDrawable(null);
                    videoView.start();
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                playButton.setVisibility(View.VISIBLE);
                videoView.setBackgroundDrawable(posterDrawable);
                videoView.seekTo(0);
            }
        });

        // Consuming every touch on the button wrapper means touches that reach it go no further.
        findViewById(R.id.confirm_photo_btn_wrapper).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume the event instead of performing the default onClick action.
                return true;
            }
        });
    }

    /**
     * The descriptor is captured as final so each terminal callback can close it. Both a failed
     * transcode and an exception during setup fall back to size-checking and sending the original
     * intent data.
     */
    private void transcodeVideo(Uri fileUri, File outputFile) {
        ParcelFileDescriptor pfd = null;
        try {
            pfd = getContentResolver().openFileDescriptor(fileUri, "r");
            final ParcelFileDescriptor source = pfd;
            FileDescriptor fd = pfd.getFileDescriptor();

            media.transcoder.core.MediaTranscoder.getInstance().transcodeVideo(
                    fd,
                    outputFile.getAbsolutePath(),
                    new VideoFormatStrategy(),
                    new media.transcoder.core.MediaTranscoder.Listener() {
                        @Override
                        public void onTranscodeProgress(double progress) {
                            // The send spinner is visible only until showCompressingState hides
                            // it, so this switch into the compressing UI runs on the first
                            // callback only.
                            if (getSendProgressButton().getVisibility() == View.VISIBLE) {
                                showCompressingState();
                            }
                            // A negative value makes the bar indeterminate; otherwise the fraction
                            // is scaled to a percentage, e.g. 0.37 gives 37.
                            if (progress < 0.0) {
                                compressProgressBar.setIndeterminate(true);
                            } else {
                                if (compressProgressBar.isIndeterminate()) {
                                    compressProgressBar.setIndeterminate(false);
                                }
                                compressProgressBar.setProgress((int) (progress * 100));
                            }
                        }

                        @Override
                        public void onTranscodeCompleted() {
                            IoUtils.closeQuietly(source);
                            onCompressionFinished();
                        }

                        @Override
                        public void onTranscodeFailed(Exception e) {
                            AppLogger.logError(TAG, "Transcoding failed!", e);
                            IoUtils.closeQuietly(source);
                            checkFileSizeAndSend(getIntent().getData());
                        }

                        @Override
                        public void onTranscodeCanceled() {
                            IoUtils.closeQuietly(source);
                        }
                    });

        } catch (Exception error) {
            AppLogger.logError(TAG, "Error transcoding video", error);
            IoUtils.closeQuietly(pfd);
            checkFileSizeAndSend(getIntent().getData());
        }

    }

    /**
     * If the file's byte size exceeds the upload limit, a toast is shown and the activity backs
     * out with RESULT_BACK; otherwise it finishes with RESULT_OK. For example, a 30 MB file
     * against a 25 MB limit is rejected, and an equal size passes.
     */
    private void checkFileSizeAndSend(Uri fileUri) {
        long fileSize = ImageService.getFileSize(this, fileUri);
        long maxSize = ImageService.getMaxUploadBytes(AccountManager.getInstance().getContext());
        if (fileSize > maxSize) {
            Toaster.showShortToastRes(this, R.string.compress_video_error_file_too_large);
            onBackPressed();
        } else {
            finishWithResult(fileUri);
        }
    }
}
