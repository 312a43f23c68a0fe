/*
 * Speaks text by first synthesizing it to a WAV file in the cache directory with TextToSpeech,
 * then playing that file on one reused MediaPlayer. The path runs from speak or speakNow to
 * synthesize, then UtteranceListener.onDone, playFile, prepareAsync and onMediaPrepared.
 * Completion or error deletes the file and reports to SpeakerCallback with the same utterance id.
 * currentFile marks an utterance in flight, so isBusy holds from synthesis until playback ends or
 * fails. The paused flag gates playback and is checked again when preparation completes.
 */
package com.prividor.android.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import app.core.AppLogger;

public class Speaker
{
    public static final String TAG = Speaker.class.getSimpleName();

    /**
     * Set when synthesis starts and cleared on finish, error or release; non-null means busy.
     */
    private File currentFile;
    /**
     * True from onPrepared until playback finishes; pause and resume touch the player only while
     * it holds.
     */
    private boolean prepared;
    /**
     * Kept across preparation so a pause made while the file is still preparing stops it from
     * starting on its own.
     */
    private boolean paused;

    private Context context;
    private TextToSpeech tts;
    private SpeakerCallback callback;
    private MediaPlayer mediaPlayer;

    interface SpeakerCallback
    {
        void onInit(int status);
        void onError(String utteranceId);
        void onDone(String utteranceId);
    }

    public Speaker(Context context, SpeakerCallback callback)
    {
        this.context = context;
        this.callback = callback;

        this.tts = createTts();
        this.mediaPlayer = new MediaPlayer();
    }

    private TextToSpeech createTts()
    {
        TextToSpeech tts = new TextToSpeech(context, new InitListener(this));
        tts.setOnUtteranceProgressListener(new UtteranceListener(this));
        return tts;
    }

    private void onMediaPrepared()
    {
        prepared = true;

        // Playback waits while TTS is still speaking or while paused; resume starts it later.
        if (!tts.isSpeaking() && !paused)
        {
            mediaPlayer.start();
        }
    }

    /**
     * Only clears the flag. Unlike resume it never starts the player, so an already prepared file
     * stays silent until resume.
     */
    public void unpause()
    {
        this.paused = false;
    }

    public void resume()
    {
        paused = false;

        if (prepared && mediaPlayer != null && !mediaPlayer.isPlaying())
        {
            mediaPlayer.start();
        }
    }

    public void stop()
    {
        // Stops a playing player but leaves currentFile and prepared untouched.
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
    }

    private void synthesize(String text, String utteranceId)
    {
        // Each utterance id gets its own cache file; id "42" maps to <cacheDir>/42.wav.
        currentFile = new File (getWavPath(utteranceId));

        // API 21 and up takes a File and a Bundle. Older versions take a params map, which must
        // carry the utterance id so the progress listener is called with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            tts.synthesizeToFile(text, null, this.currentFile, utteranceId);
        }
        else
        {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

            tts.synthesizeToFile(text, params, this.currentFile.getAbsolutePath());
        }
    }

    private void onPlaybackFinished(String utteranceId)
    {
        // The file is cleared before onDone so the callback sees isBusy as false and can speak the
        // next item at once.
        if (currentFile != null)
        {
            currentFile.delete();
            currentFile = null;
        }

        // Resetting prepared keeps pause and resume from acting on a finished player before the
        // next onPrepared.
        this.prepared = false;
        this.callback.onDone(utteranceId);
    }

    public void speak(String text, String utteranceId) throws DoubleSpeakException
    {
        // Allows one utterance at a time and throws while a file is pending; speakNow skips this
        // check.
        if (isBusy()) throw new DoubleSpeakException();

        synthesize(text, utteranceId);
    }

    public void speakNow(String text, String utteranceId)
    {
        // If we're waiting to speak, overwrite what we're speaking with this instead
        synthesize(text, utteranceId);
    }

    public void release()
    {
        mediaPlayer.release();
        // Nulled so pause and resume, which check for null, do nothing after release.
        mediaPlayer = null;

        tts.shutdown();

        if (currentFile != null)
        {
            currentFile.delete();
            currentFile = null;
        }
    }

    public boolean isBusy()
    {
        return (currentFile != null);
    }

    public class DoubleSpeakException extends Exception
    {
    }

    private void playFile(String utteranceId)
    {
        try
        {
            // reset returns the reused player to idle so a new data source can be set. The
            // listeners are rebound each time so they carry this utterance's id.
            mediaPlayer.reset();
            mediaPlayer.setOnPreparedListener(new MediaPreparedListener(this));
            mediaPlayer.setOnCompletionListener(new MediaCompletionListener(utteranceId, this));
            mediaPlayer.setOnErrorListener(new MediaErrorListener(utteranceId, this));
            // The stream type has to be set before prepare to take effect.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setDataSource(currentFile.getPath());
            mediaPlayer.prepareAsync();
        }
        catch (IOException e)
        {
            // A data source failure is reported through the same onError path as TTS and player
            // errors.
            e.printStackTrace();
            handleError(utteranceId);
        }
    }

    public void pause()
    {
        this.paused = true;

        if (prepared && mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
        }
    }

    private String getWavPath(String utteranceId)
    {
        return context.getCacheDir().getAbsolutePath() + "/" + utteranceId + ".wav";
    }

    private void handleInit(int status)
    {
        this.callback.onInit(status);
    }

    /**
     * Clearing the file before onError lets the callback speak again right away.
     */
    private void handleError(String utteranceId)
    {
        if (currentFile != null)
        {
            currentFile.delete();
            currentFile = null;
        }

        callback.onError(utteranceId);
    }

    private static final class UtteranceListener extends UtteranceProgressListener
    {
        private Speaker speaker;

        UtteranceListener(Speaker speaker)
        {
            this.speaker = speaker;
        }

        @Override
        public void onStart(String utteranceId) {  }

        @Override
        public void onDone(String utteranceId)
        {
            // onDone here means the WAV file is fully written, not that anything was heard;
            // playback starts from this point.
            this.speaker.playFile(utteranceId);
        }

        @Override
        public void onError(String utteranceId)
        {
            this.speaker.handleError(utteranceId);
        }
    }

    private static final class InitListener implements TextToSpeech.OnInitListener
    {
        private Speaker speaker;

        InitListener(Speaker speaker)
        {
            this.speaker = speaker;
        }

        @Override
        public void onInit(int status)
        {
            this.speaker.handleInit(status);
        }
    }

    private static final class MediaPreparedListener implements MediaPlayer.OnPreparedListener
    {
        private Speaker speaker;

        MediaPreparedListener(Speaker speaker)
        {
            this.speaker = speaker;
        }

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            speaker.onMediaPrepared();
        }
    }

    private static final class MediaCompletionListener implements MediaPlayer.OnCompletionListener
    {
        private String utteranceId;
        private Speaker speaker;

        MediaCompletionListener(String utteranceId, Speaker speaker)
        {
            this.utteranceId = utteranceId;
            this.speaker = speaker;
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            speaker.onPlaybackFinished(utteranceId);
        }
    }

    private static final class MediaErrorListener implements MediaPlayer.OnErrorListener
    {
        private String utteranceId;
        private Speaker speaker;

        MediaErrorListener(String utteranceId, Speaker speaker)
        {
            this.utteranceId = utteranceId;
            this.speaker = speaker;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            AppLogger.logDebug(TAG, "MediaPlayer error - what: " + what + ", extra: " + extra);
            this.speaker.handleError(utteranceId);
            // Returning false makes MediaPlayer also call the completion listener, which deletes
            // the file and reports onDone after onError.
            return false;
        }
    }
}
