/*
 * Plays audio messages through one shared MediaPlayer and keeps each message's row in step. An
 * entry per message id pairs a view holder, filled in by register, with a file descriptor, filled
 * in by setDescriptor. togglePlayback either pauses and resumes the current message or, for a new
 * one, runs prepareTrack. prepareTrack requests transient audio focus, resets the player, installs
 * listeners and prepares asynchronously, and onPrepared then seeks and starts. While a track
 * plays, ProgressHandler pushes progress to the row every 50 ms. Completion, errors and failed
 * preparation all go through finishPlayback, which clears the current id, abandons focus and
 * notifies the PlaybackListener.
 */
package com.prividor.android.conversation.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;

import com.prividor.android.audio.RecordingStatus;
import com.prividor.android.conversation.adapters.viewholders.AbstractAudioViewHolder;

import java.io.FileDescriptor;
import java.io.IOException;

import app.core.AccountManager;
import app.core.AppLogger;

/**
 * Plays audio messages one at a time and keeps their view holders up to date.
 */
public class AudioPlaybackController implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = AudioPlaybackController.class.getSimpleName();

    // Notified when playback of a message ends
    private final PlaybackListener listener;
    // Play back audio tracks
    private final MediaPlayer player;
    // Fetch the length of the tracks
    private final MediaMetadataRetriever retriever;
    // Holder and file descriptor per message id
    private final LongSparseArray<TrackEntry> entries;
    // Send a message once per 50ms to keep player info up-to-date
    private final Handler progressHandler;
    // The message id, or 0 if there is no current message
    private long currentId;
    // Whether there's currently a message playing
    private boolean playing;
    // Whether to play through the voice call stream
    private boolean useVoiceStream;
    //Whether audio was paused due to loss of focus
    private boolean pausedByFocus = false;
    /**
     * The flag is cached so that startPlayback and prepareTrack ask the AudioManager again only
     * after focus was released or reported lost.
     */
    private boolean hasAudioFocus = false;


    public AudioPlaybackController(PlaybackListener listener) {
        this.listener = listener;
        player = new MediaPlayer();
        retriever = new MediaMetadataRetriever();
        entries = new LongSparseArray<>();
        // The handler is bound to the looper of the thread that constructs the controller, so
        // progress updates run on that thread.
        progressHandler = new ProgressHandler(this);
    }

    // - public interface ----------------------------------------------------------------------------------------

    public boolean isPlaying() {
        // MediaPlayer.isPlaying throws IllegalStateException in some states, such as after
        // release, and that case is reported as not playing.
        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean isPlaying(long id) {
        return isCurrent(id) && player.isPlaying();
    }

    public boolean isCurrent(long id) {
        return id == currentId;
    }

    public boolean isRegistered(long id) {
        return entries.get(id) != null;
    }

    /**
     * Besides answering, this drops a descriptor that is no longer valid, so later checks and
     * prepareTrack see no source for that id.
     */
    public boolean hasValidSource(long id) {
        TrackEntry entry = entries.get(id);
        if (entry != null && entry.descriptor != null) {
            if (entry.descriptor.valid()) {
                return true;
            } else {
                entry.descriptor = null;
            }
        }
        return false;
    }

    public double getProgress(long messageId) {
        // Returns the percent of the current track played, from 0 to 100. Another id, or a zero
        // duration when nothing is prepared, returns 0, which also avoids a division by zero.
        if (messageId == currentId && player.getDuration() != 0) {
            return currentProgress();
        } else {
            return 0;
        }
    }

    public int remainingTime(long messageId) {
        return messageId != currentId ? 0 : getRemainingMillis();
    }

    /**
     * Reads the duration in milliseconds from the track's metadata using the shared retriever. A
     * missing entry or descriptor returns 0.
     */
    public long durationOf(long messageId) {
        TrackEntry entry = entries.get(messageId);
        if (entry != null && entry.descriptor != null) {
            try {
                retriever.setDataSource(entry.descriptor);
                return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (NumberFormatException e) {
                return 0;
            } catch (IllegalArgumentException e) {
                // If the source is rejected and its descriptor has become invalid, the descriptor
                // is dropped and the row's loading indicator is turned off. Any other rejection
                // just returns 0.
                if (!entry.descriptor.valid()) {
                    entry.descriptor = null;
                    setHolderLoading(messageId, false);
                }
            }
        }
        return 0;
    }

    public void togglePlayback(long messageId) {
        // For the same message, this pauses and gives back focus, or resumes. For another message,
        // it resets the old row's controls, then loads the new track from position 0 and plays it.
        if (messageId == currentId) {
            if (player.isPlaying()) {
                pausePlayback();
                releaseFocus();
            } else {
                startPlayback();
            }
            return;
        }

        if (currentId != 0L) {
            TrackEntry stopEntry = entries.get(currentId);
            if (stopEntry != null && stopEntry.holder != null) {
                stopEntry.holder.resetPlayback();
            }
        }

        currentId = messageId;
        prepareTrack(0, true);
    }

    /**
     * After this the player and the retriever cannot be used again. Pending progress messages are
     * removed so the handler stops touching the released player.
     */
    public void release() {
        player.release();
        try {
            retriever.release();
        } catch (IOException e) {
            AppLogger.logWarning(TAG, "Could not release the retriever: " + e);
        }
        progressHandler.removeMessages(1);
    }

    public void register(long messageId, AbstractAudioViewHolder holder) {
        // Recycled rows reuse holders, so the holder is first detached from any other message. For
        // example, a holder moving from message 7 to message 9 is cleared from 7's entry before it
        // is stored on 9.
        clearCurrentRegister(holder, messageId);
        TrackEntry entry = entries.get(messageId);
        if (entry == null) {
            entries.put(messageId, new TrackEntry(holder, null));
        } else {
            entry.holder = holder;
        }
        // If this message is the current one, the progress loop is restarted so the newly bound
        // row shows the position at once.
        if (messageId == currentId) {
            progressHandler.sendEmptyMessage(1);
        }
    }

    public void setVoiceStream(boolean useVoiceStream) {
        if (this.useVoiceStream == useVoiceStream) {
            return;
        }
        this.useVoiceStream = useVoiceStream;
        // The position and playing state are read before prepareTrack resets the player. The track
        // therefore reloads on the new stream at the same point and keeps playing only if it was
        // playing.
        if (currentId != 0L) {
            prepareTrack(player.getCurrentPosition(), player.isPlaying());
        }
    }

    /**
     * An entry can be created from either side: here with no holder, or in register with no
     * descriptor. Each call fills in its own half.
     */
    public void setDescriptor(long messageId, FileDescriptor descriptor) {
        TrackEntry entry = entries.get(messageId);
        if (entry == null) {
            entries.put(messageId, new TrackEntry(null, descriptor));
        } else {
            entry.descriptor = descriptor;
        }
    }

    // - implement AudioManager.OnAudioFocusChangeListener -------------------------------------------------------------
    @Override
    public void onAudioFocusChange(int focusChange) {
        // A focus code accepted by RecordingStatus.isErrorCode clears the focus flag and pauses
        // running playback, marking it as paused by focus. A code accepted by isRecordingState
        // sets the flag and resumes only playback that was paused this way, not playback the user
        // paused.
        if (RecordingStatus.isErrorCode(focusChange)) {
            if (hasAudioFocus == true)
                hasAudioFocus = false;

            if (isPlaying()) {
                pausedByFocus = true;
                pausePlayback();
            }
        } else if (RecordingStatus.isRecordingState(focusChange)) {
            if (hasAudioFocus == false)
                hasAudioFocus = true;

            if (pausedByFocus) {
                pausedByFocus = false;
                startPlayback();
            }
        }
    }


    // - private methods ---------------------------------------------------------------------------------

    private void pausePlayback() {
        // Pending progress messages are removed so the row stops updating while paused.
        playing = false;
        player.pause();
        final AbstractAudioViewHolder holder = findHolder(currentId);
        if (holder != null) {
            holder.showPlayIcon();
        }
        progressHandler.removeMessages(1);
    }

    private void startPlayback() {
        // Without focus the call does nothing and leaves the icons and state as they were. An
        // IllegalStateException from start is ignored in the same way.
        hasAudioFocus = hasAudioFocus || requestAudioFocus();
        if (!hasAudioFocus) //If we don't have audio focus, do nothing.
            return;

        try {
            player.start();
        } catch (IllegalStateException e) {
            return;
        }
        playing = true;
        final AbstractAudioViewHolder holder = findHolder(currentId);
        if (holder != null) {
            holder.showPauseIcon();
        }
        progressHandler.sendEmptyMessage(1);
    }

    private void releaseFocus() {
        AudioManager am = getAudioManager();
        if (am != null)
            am.abandonAudioFocus(this);

        hasAudioFocus = false;
    }


    private void prepareTrack(int position, boolean play) {
        // Focus is requested before anything else. If it is refused, the player is left exactly as
        // it was.
        hasAudioFocus = hasAudioFocus || requestAudioFocus();

        if (!hasAudioFocus) //If we don't have audio focus, do nothing.
            return;

        if (player.isPlaying()) {
            player.stop();
        }

        final TrackEntry entry = entries.get(currentId);
        // With no entry or no descriptor there is nothing to load, so focus is given back while
        // currentId stays set.
        if (entry == null || entry.descriptor == null) {
            releaseFocus();
            return;
        }
        // An invalid descriptor can't be played: drop it, reset the state and return.
        if (!entry.descriptor.valid()) {
            entry.descriptor = null;
            playing = false;
            player.reset();
            // The row is shown as loading, and clearing currentId means the next toggle on this
            // message prepares it again from the start.
            setHolderLoading(currentId, true);
            currentId = 0L;
            releaseFocus();
            return;
        }

        // This resets the player to idle and installs the listeners. It must run before
        // setDataSource, which MediaPlayer accepts only in the idle state.
        configurePlayer(position, play);
        // Don't load the track while the app is in the background.
        if (AccountManager.isAppBackground()) {
            return;
        }
        try {
            player.setDataSource(entry.descriptor);
            // The stream type has to be set before prepareAsync for MediaPlayer to use it.
            player.setAudioStreamType(useVoiceStream ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            // Preparation completes in the onPrepared listener installed by configurePlayer.
            player.prepareAsync();
        } catch (IOException | SecurityException | IllegalStateException exception) {
            AppLogger.logError(TAG, "Exception thrown when preparing MediaPlayer for audio message", exception);
            if (entry.holder != null) {
                entry.holder.resetPlayback();
            }
            finishPlayback();
        }
    }

    private void finishPlayback() {
        // The id is captured before it is cleared so the listener learns which message ended.
        long stoppedId = currentId;
        currentId = 0L;
        releaseFocus(); // Abandon audio focus so other apps can play their audio
        if (listener != null) {
            listener.onPlaybackEnded(stoppedId);
        }
    }

    private void configurePlayer(final int initialPlaybackPosition, final boolean playOnPrepared) {
        playing = false; // just in case
        player.reset();

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                playing = true;
                // seekTo runs before start, so a reload from setVoiceStream resumes at the saved
                // position, for example 12000 ms, rather than at the beginning.
                player.seekTo(initialPlaybackPosition);
                if (playOnPrepared) {
                    player.start();
                    final TrackEntry entry = entries.get(currentId);
                    if (entry != null && entry.holder != null) {
                        entry.holder.showPauseIcon();
                    }
                    progressHandler.sendEmptyMessage(1);
                }
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                playing = false;

                // The finished row is looked up before finishPlayback clears currentId, because
                // the lookup depends on that id.
                TrackEntry currentEntry = entries.get(currentId);
                if (currentEntry != null && currentEntry.holder != null) {
                    currentEntry.holder.resetPlayback();
                }

                finishPlayback();
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppLogger.logWarning(TAG, "Audio message MediaPlayer onError(): (" + what + ", " + extra + ")");
                // Ends playback of the track. Returning true stops MediaPlayer from also calling the
                // completion listener.
                playing = false;
                // As in the completion listener, the holder is found before finishPlayback clears
                // currentId.
                AbstractAudioViewHolder holder = findHolder(currentId);
                if (holder != null) {
                    holder.resetPlayback();
                }
                finishPlayback();
                return true;
            }
        });
    }

    private double currentProgress() {
        // For example, a position of 1500 ms in a 6000 ms track gives 25.0. The 100. literal
        // forces floating-point division, so callers must ensure the duration is not zero.
        return player.getCurrentPosition() * 100. / player.getDuration();
    }

    private int getRemainingMillis() {
        int remaining = player.getDuration() - player.getCurrentPosition();
        // If the position runs past the duration, for example 6000 - 6020, the result is clamped
        // to 0 so no negative time is shown.
        if (remaining < 0) {
            remaining = 0;
        }
        return remaining;
    }

    private void clearCurrentRegister(AbstractAudioViewHolder holder, long newMessageId) {
        for (int i = 0; i < entries.size(); i++) {
            TrackEntry entry = entries.valueAt(i);
            if (entry.holder == holder) {
                // The loop stops at the first entry holding this holder. If that entry is already
                // newMessageId, the holder is left in place.
                if (entries.keyAt(i) != newMessageId) {
                    entry.holder = null;
                }
                break;
            }
        }
    }

    private void setHolderLoading(long messageId, boolean loading) {
        final TrackEntry entry = entries.get(messageId);
        if (entry != null && entry.holder != null) {
            entry.holder.startLoading(loading);
        }
    }

    private AbstractAudioViewHolder findHolder(long messageId) {
        final TrackEntry entry = entries.get(messageId);
        return entry == null ? null : entry.holder;
    }

    /**
     * A mutable pair per message id. Either field may be null while the row or the file is not yet
     * known.
     */
    private static class TrackEntry {

        public AbstractAudioViewHolder holder;
        public FileDescriptor descriptor;

        public TrackEntry(AbstractAudioViewHolder holder, FileDescriptor descriptor) {
            this.holder = holder;
            this.descriptor = descriptor;
        }
    }

    private static class ProgressHandler extends Handler {

        private final AudioPlaybackController controller;

        public ProgressHandler(AudioPlaybackController controller) {
            this.controller = controller;
        }

        @Override
        public void handleMessage(Message m) {
            // The loop ends itself when nothing is current, playback has stopped or the row has no
            // holder. Otherwise it reposts message 1 every 50 ms.
            if (controller.currentId == 0L || !controller.playing) {
                removeMessages(1);
            } else {
                final TrackEntry entry = controller.entries.get(controller.currentId);
                if (entry != null && entry.holder != null) {
                    entry.holder.updateProgressDisplay(controller.currentProgress(),
                            controller.getRemainingMillis(), controller.player.getDuration());
                    // continuously update.
                    sendMessageDelayed(obtainMessage(1), 50);
                } else {
                    removeMessages(1);
                }
            }
        }

    }

    /**
     * Asks for transient focus on the music stream. With no AudioManager the result stays 0, which
     * is not AUDIOFOCUS_REQUEST_GRANTED, so focus counts as refused.
     */
    private boolean requestAudioFocus() {
        int result = 0;
        AudioManager am = getAudioManager();
        if (am != null)
            result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        this.hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

        return this.hasAudioFocus;
    }

    /**
     * Uses the context held by the AccountManager singleton and returns null when the singleton or
     * its context is unavailable.
     */
    private AudioManager getAudioManager() {
        if (AccountManager.getInstance() == null || AccountManager.getInstance().getContext() == null)
            return null;

        return (AudioManager) AccountManager.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * finishPlayback calls this with the id of the message whose playback completed, failed or
     * could not be prepared.
     */
    public interface PlaybackListener {

        void onPlaybackEnded(long id);
    }
}
