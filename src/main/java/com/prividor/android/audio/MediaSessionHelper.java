package com.prividor.android.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import app.core.AccountManager;

import de.greenrobot.event.EventBus;

/*
 * Helper class that maintains a media session, so that headset media button presses can be received.
 */
public class MediaSessionHelper  {

    private MediaSessionCompat mediaSession;
    private AudioManager audioManager;
    private boolean headsetToggled = false;
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static MediaSessionHelper instance;
    private EventBus eventBus;

    /**
     * The bus is looked up from AccountManager only when the first button event is posted.
     */
    private EventBus getEventBus() {
        if (eventBus==null) {
            eventBus = AccountManager.getInstance().getEventBus();
        }
        return eventBus;
    }

    public static MediaSessionHelper getInstance() {
        if (instance==null) {
            instance= new MediaSessionHelper();
        }
        return instance;
    }

    /**
     * Does nothing while the app is in the background. An existing session is reused, so repeated
     * calls never create a second one.
     */
    public void start() {
        if (AccountManager.getInstance().isAppBackground()) {
            return;
        }
        if (mediaSession==null) {
            mediaSession = new MediaSessionCompat(AccountManager.getInstance().getContext(), "Zinc_Media_Session");
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
            mediaSession.setCallback(new HeadsetButtonCallback());
            mediaSession.setActive(true);
            // The callback ignores presses while this is null or while no wired headset is plugged
            // in.
            audioManager = ((AudioManager)AccountManager.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE));
        }
    }

    /**
     * Clears the field so that a later start builds a fresh session.
     */
    public void stop() {
        if (mediaSession!=null) {
            mediaSession.release();
            mediaSession.setActive(false);
            mediaSession = null;
        }
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /*
     * Receives headset media button presses while a wired headset is plugged in. Each key-down press flips
     * the toggle flag and posts a HeadsetEvent with the new value.
     */
    private class HeadsetButtonCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent)
        {
            Bundle extras = mediaButtonEvent.getExtras();
            // Returning true marks the event as handled, even when it is ignored here.
            if (null == audioManager || !audioManager.isWiredHeadsetOn()) {
                return true;
            }
            if (null == extras) {
                return true;
            }
            KeyEvent keyevent = (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);
            if (null == keyevent) {
                return true;
            }
            // Only key-down flips the flag. Acting on key-up as well would toggle twice per press.
            if (keyevent.getAction() == KeyEvent.ACTION_DOWN) {
                headsetToggled = !headsetToggled;
                getEventBus().post(new HeadsetEvent(headsetToggled));
            }
            return true;
        }
    }
}
