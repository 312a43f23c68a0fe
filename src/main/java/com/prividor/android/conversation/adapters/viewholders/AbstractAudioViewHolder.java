package com.prividor.android.conversation.adapters.viewholders;

import android.graphics.drawable.ClipDrawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder;
import com.prividor.android.conversation.audio.AudioPlaybackController;
import com.prividor.android.photos.ImageLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import app.util.DisplayUtils;

/**
 * Shared base for audio message rows. Subclasses must set progressDrawable in their constructor
 * before any bind, because the reset and progress methods use it without a null check.
 */
public abstract class AbstractAudioViewHolder extends ParentMessageViewHolder {

    @BindView(R.id.message_item_contentRoot)
    RelativeLayout _relativeLayoutRoot;

    @BindView(R.id.message_audio_loading_indicator)
    ProgressBar _audioContentLoadingIndicator;

    @BindView(R.id.message_audio_play_button)
    ImageView _playButton;

    @BindView(R.id.message_audio_duration)
    TextView _durationLabel;

    @BindView(R.id.message_audio_progress)
    ImageView _progressView;

    protected AudioPlaybackController playbackController;

    protected ClipDrawable progressDrawable;

    public AbstractAudioViewHolder(final View view,
            final AudioPlaybackController audioPlaybackController) {
        super(view);
        this.playbackController = audioPlaybackController;
    }

    /**
     * Returns the row to its unloaded look: empty progress, default timer text, and the label kept
     * INVISIBLE so it still holds its space.
     */
    private void resetPlaybackViews() {
        progressDrawable.setLevel(0);
        _durationLabel.setText(R.string.video_detail_timer_default_zero);
        _durationLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies the controller's state for this message onto the icon, progress and label. When the
     * controller has no position, the full duration is shown instead. With stopAfterRead true, the
     * state is read first and playback is stopped afterwards, so the display shows the state from
     * before the stop.
     */
    private void updatePlaybackState(boolean stopAfterRead) {

        final long localId = message.getLocalId();
        if (playbackController.isPlaying(localId)) {
            showPauseIcon();
        } else {
            showPlayIcon();
        }

        final long duration = playbackController.durationOf(localId);
        final long timePoint = playbackController.isCurrent(localId) ? playbackController
                .remainingTime(localId) : duration;
        updateProgressDisplay(playbackController.getProgress(localId), timePoint, duration);
        _durationLabel.setVisibility(View.VISIBLE);

        if (stopAfterRead) {
            playbackController.togglePlayback(localId);
        }
    }

    /**
     * With no media URL there is nothing to load, so only the reset look is shown. If the
     * controller already holds this message's audio, its state is read directly. Otherwise the
     * spinner replaces the play button until loadAudio finishes.
     */
    protected void bindContent() {
        if (null == message.getMediaUrl()) {
            resetPlaybackViews();
            showPlayIcon();
        } else {

            if (playbackController.hasValidSource(message.getLocalId())) {
                // short circuit; don't ping the playback controller
                updatePlaybackState(false);

            } else {
                // Crude support for lazy loading audio
                resetPlaybackViews();
                _audioContentLoadingIndicator.setVisibility(View.VISIBLE);
                _playButton.setVisibility(View.GONE);
                loadAudio(false);
            }
        }
    }

    /**
     * The first row of a group sits 2dp below the row above, and other rows sit 10dp below. The
     * cast requires the root's parent to be a LinearLayout.
     */
    protected void updateLayoutMargins() {
        boolean firstInGroup = fragment.isFirstInGroup(getAdapterPosition());

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _relativeLayoutRoot
                .getLayoutParams();
        params.setMargins(0, (int) DisplayUtils.dpToPx(firstInGroup ? 2.0f : 10.0f), 0, 0);
        _relativeLayoutRoot.setLayoutParams(params);
    }

    public abstract void showPlayIcon();

    public abstract void showPauseIcon();

    /**
     * Shows the total duration rather than the zero placeholder, and leaves the label's visibility
     * as it is.
     */
    public void resetPlayback() {
        showPlayIcon();
        progressDrawable.setLevel(0);
        _durationLabel.setText(getNameForUser(playbackController.durationOf(message.getLocalId())));
    }

    /**
     * Opens the media stream off the main thread, and any exception becomes null. Only a
     * FileInputStream is passed on, because the controller takes its file descriptor; other
     * results leave the spinner showing. The message id is captured when the task is created, and
     * the result is dropped if the row has since been bound to another message.
     */
    protected void loadAudio(final boolean sentence) {
        final long localId = message.getLocalId();
        new AsyncTask<Void, Void, InputStream>() {
            @Override
            protected InputStream doInBackground(Void... voids) {
                try {
                    if (message.getLocalId() != localId) {
                        return null;
                    }
                    return ImageLoader.getInstance().openStream(message.getMediaUrl());
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(InputStream inputStream) {
                try {
                    if (null != inputStream && inputStream instanceof FileInputStream
                            && message.getLocalId() == localId) {

                        playbackController.setDescriptor(localId,
                                ((FileInputStream) inputStream).getFD());
                        updatePlaybackState(sentence);
                    }
                } catch (IOException ignored) { }
            }
        }.execute();
    }

    /**
     * Same spinner setup as the unloaded branch of bindContent, but the caller chooses whether
     * playback stops once the state has been read.
     */
    public void startLoading(boolean sentence) {
        // Crude support for lazy loading audio
        resetPlaybackViews();
        _audioContentLoadingIndicator.setVisibility(View.VISIBLE);
        _playButton.setVisibility(View.GONE);
        loadAudio(sentence);
    }

    /**
     * The tap goes to handleTouch only while the parent message view is visible, and if
     * handleTouch consumes it, playback is left alone. Every other tap calls stop for this
     * message.
     */
    @Override
    public void onSingleTapped(final MotionEvent e) {
        super.onSingleTapped(e);

        /**
         * Click anywhere outside of the data hits gets treated as a play/pause button and so we
         * handle any tap for that
         */

        if ((null != _parentMessageView) && (View.VISIBLE == _parentMessageView.getVisibility())) {
            // error handling takes some interaction handling
            if (handleTouch(e)) {
                return;
            }
        }

        playbackController.togglePlayback(message.getLocalId());
    }

    /**
     * progress is a percent scaled by 100 into the drawable level, so 50 gives level 5000. Elapsed
     * time is capped at the duration so the label never reads past the end.
     */
    public void updateProgressDisplay(double progress, long timePassed, long duration) {
        progressDrawable.setLevel((int) (progress * 100));
        _durationLabel.setText(getNameForUser(timePassed > duration ? duration : timePassed));
    }

    /**
     * Formats milliseconds as m:ss, or as h:mm:ss from one hour up. For example, 65000 gives
     * "1:05" and 3725000 gives "1:02:05". Below an hour the minutes are not zero-padded.
     */
    public static String getNameForUser(long msDuration) {
        long hours = TimeUnit.MILLISECONDS.toHours(msDuration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(msDuration) - TimeUnit.HOURS
                .toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(msDuration) - TimeUnit.MINUTES
                .toSeconds(TimeUnit.MILLISECONDS.toMinutes(msDuration));
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
    }
}
