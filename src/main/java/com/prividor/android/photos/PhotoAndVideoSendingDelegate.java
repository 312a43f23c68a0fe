/*
 * Sends a picked photo or video by posting queue events on the account event bus, optionally
 * transcoding a video to a smaller MP4 first. sendMedia either checks the size and queues the
 * original URI at once, or starts an asynchronous transcode. The transcode callbacks send the
 * compressed file, or fall back to the original on failure. The three fields hold the request for
 * those callbacks, so a new sendMedia call before a transcode finishes replaces the values the
 * pending callbacks will use.
 */
package com.prividor.android.photos;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.prividor.android.R;

import java.io.File;
import java.io.FileDescriptor;

import app.core.AccountManager;
import app.core.AppLogger;
import app.media.uri.MediaUri;
import app.media.uri.PickedMediaEvent;
import app.util.IoUtils;
import app.util.Toaster;
import media.transcoder.core.MediaTranscoder;

public class PhotoAndVideoSendingDelegate {

    private boolean sendAsDocument;
    private File compressedFile;
    private Uri mediaUri;

    /**
     * Returns the size in bytes for a given URI.
     */
    public static long getFileSize(Uri uri) {
        return ImageService.getFileSize(AccountManager.getInstance().getContext(), uri);
    }

    /**
     * Compression is skipped when it is not asked for or when running below API 18. Otherwise the
     * output goes to a Relay folder under the public Movies directory, named from the URI's last
     * path segment with slashes turned into underscores, so a segment clip.mp4 becomes
     * clip.mp4_compressed.mp4.
     */
    public void sendMedia(boolean compress, boolean sendAsDocument, Uri mediaUri) {

        this.sendAsDocument = sendAsDocument;
        this.mediaUri = mediaUri;

        if (!compress) {
            sendIfSizeAllowed(mediaUri);

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sendIfSizeAllowed(mediaUri);

        } else {
            File moviesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Relay");

            if (!moviesDir.exists()) {
                moviesDir.mkdirs();
            }
            compressedFile = new File(moviesDir , mediaUri.getLastPathSegment().replace('/', '_') + "_compressed.mp4");
            transcodeVideo(mediaUri, compressedFile);
        }
    }

    /**
     * Compares the byte size against the account's upload limit. An oversized file only gets a
     * toast and false, while anything at or under the limit is queued with the stored
     * sendAsDocument flag.
     */
    private boolean sendIfSizeAllowed(Uri mediaUri) {

        if (getFileSize(mediaUri) > ImageService.getMaxUploadBytes(AccountManager.getInstance().getContext())) {
            Toaster.showShortToastRes(AccountManager.getInstance().getContext(), R.string.compress_video_error_file_too_large);
            return false;

        }
        queueAttachment(sendAsDocument, mediaUri);
        return true;
    }

    public void queueFileMessage(Uri uri, String fileName, String recordingType) {
        MediaUri photoToQueue = new MediaUri(uri, fileName, recordingType);
        AccountManager.getInstance().getEventBus().post(photoToQueue);
    }

    public void queueAttachment(boolean sendAsDocument, Uri selectedImageURI) {

        // Document sends pass the URI to scanMediaFile before the pick event is posted.
        if (sendAsDocument) {
            AccountManager.getInstance().getPhotoManager().scanMediaFile(selectedImageURI);
        }

        PickedMediaEvent taskToQueue = new PickedMediaEvent(selectedImageURI, 0);
        AccountManager.getInstance().getEventBus().post(taskToQueue);
    }

    public void queueAttachmentWithSize(boolean sendAsDocument, Uri selectedImageURI, int width, int height) {

        if (sendAsDocument) {
            AccountManager.getInstance().getPhotoManager().scanMediaFile(selectedImageURI);
        }

        PickedMediaEvent taskToQueue = new PickedMediaEvent(selectedImageURI, width, height);
        AccountManager.getInstance().getEventBus().post(taskToQueue);
    }

    /**
     * Opens the URI read-only and hands its descriptor to the transcoder, and completion,
     * cancellation, failure and a startup exception all close it. Completion sends the compressed
     * file, failure or an exception while starting sends the original if it is small enough, and
     * cancellation sends nothing.
     */
    private void transcodeVideo(Uri videoUri, File outputFile) {

        FileDescriptor inDescriptor;
        ParcelFileDescriptor parcelDescriptor = null;

        try {

            parcelDescriptor = AccountManager.getInstance().getContext().getContentResolver().openFileDescriptor(videoUri, "r");
            inDescriptor = parcelDescriptor.getFileDescriptor();
            // A separate final copy is needed because the anonymous listener can only capture
            // effectively final variables, and parcelDescriptor is assigned twice.
            final ParcelFileDescriptor openedDescriptor = parcelDescriptor;

            String outPath = outputFile.getAbsolutePath();

            MediaTranscoder.getInstance().transcodeVideo(inDescriptor, outPath, new VideoFormatStrategy(),
                    new MediaTranscoder.Listener() {
                        @Override
                        public void onTranscodeProgress(double progress) {
                        }

                        @Override
                        public void onTranscodeCompleted() {
                            IoUtils.closeQuietly(openedDescriptor);
                            sendCompressedFile();
                        }

                        @Override
                        public void onTranscodeCanceled() {
                            IoUtils.closeQuietly(openedDescriptor);
                        }

                        @Override
                        public void onTranscodeFailed(Exception exception) {

                            AppLogger.logError("PhotoAndVideoSendingDelegate", "Transcoding failed!", exception);
                            IoUtils.closeQuietly(openedDescriptor);
                            sendIfSizeAllowed(mediaUri);
                        }
                    });
        } catch (Exception e) {
            AppLogger.logError("PhotoAndVideoSendingDelegate", "Error transcoding video", e);
            IoUtils.closeQuietly(parcelDescriptor);
            sendIfSizeAllowed(mediaUri);
        }
    }

    /**
     * Wraps the transcoder's output file as a file URI, so the compressed result goes through the
     * same size limit as an uncompressed send.
     */
    private void sendCompressedFile() {
        // Send our Uri from the converted filepath
        sendIfSizeAllowed(Uri.fromFile(compressedFile));
    }
}
