/*
 * Plays short raw-resource cues (start, cancel, error), each through a new MediaPlayer that
 * releases itself on completion. Only the start cue passes a callback, which runs after that
 * release.
 */
package com.prividor.android.voice;

import android.content.Context;
import android.media.MediaPlayer;

import com.prividor.android.R;

class SoundPlayer
{
    private Context context;

    SoundPlayer(Context context)
    {
        this.context = context;
    }

    void playStart(SoundCallback callback)
    {
        playSound(R.raw.audio_record, callback);
    }

    void playCancel()
    {
        playSound(R.raw.audio_cancel, null);
    }

    void playError()
    {
        playSound(R.raw.audio_error, null);
    }

    private void playSound(int resId, SoundCallback callback)
    {
        // A new player per cue lets cues overlap; each one is freed in its own completion
        // listener.
        MediaPlayer sound = MediaPlayer.create(context, resId);
        sound.setOnCompletionListener(new SoundCompletionListener(callback));
        sound.start();
    }

    interface SoundCallback
    {
        void onFinished();
    }

    private class SoundCompletionListener implements MediaPlayer.OnCompletionListener
    {
        private SoundCallback callback;

        SoundCompletionListener(SoundCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // Releasing before the callback frees the player even if the callback throws.
            mp.release();
            if (this.callback != null)
            {
                this.callback.onFinished();
            }
        }
    }
}
