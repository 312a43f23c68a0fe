/*
 * Started service that forwards media-button intents to the shared media session from
 * MediaSessionHelper, ignoring them when no session exists; binding is unsupported, because onBind
 * returns null.
 */
package com.prividor.android.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.media.session.MediaButtonReceiver;

public class MediaPlaybackService extends Service {

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if(MediaSessionHelper.getInstance().getMediaSession() != null) {
            MediaButtonReceiver.handleIntent(MediaSessionHelper.getInstance().getMediaSession(), intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
