/*
 * Manages a call screen's audio around the current call, which it gets from the attaching
 * context's CallControlsListener. enterCallAudioMode saves and switches the audio mode, routes
 * audio to a Bluetooth headset when the adapter is on and, for calls reporting isIncoming, starts
 * a ringing tone. exitCallAudioMode restores the saved mode and undoes those steps. A cancel sound
 * is loaded once from a raw resource and released in onDestroyView. A headset plug receiver,
 * registered in onAttach and unregistered in onDetach, switches the speakerphone as headsets come
 * and go.
 */
package com.prividor.android.calling.voip;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;

import java.io.IOException;

import app.core.AppLogger;
import app.model2.Contact;
import app.call.video.VideoRoom;
import com.prividor.android.R;
import com.prividor.android.bluetooth.BluetoothHeadsetMonitor;
import com.prividor.android.calling.BaseCallActivity;

public class VoipCallFragment extends BaseCallActivity {

    public static final String TAG =
            VoipCallFragment.class.getName();

    private   BluetoothHeadsetMonitor bluetoothManager   = new BluetoothHeadsetMonitor();
    protected AudioManager            audioManager;
    protected CallControlsListener    controlsListener;
    protected int                     callState          = BaseCall.STATE_INITIALIZED;
    private   HeadsetPlugReceiver     headsetReceiver;
    private   Ringtone                ringtone;
    private   MediaPlayer             ringtonePlayer;
    /**
     * Audio mode in effect before enterCallAudioMode, which exitCallAudioMode restores.
     */
    private   int                     savedAudioMode;
    private   ToneGenerator toneGenerator;
    private   VideoRoom    transport;

    /**
     * Prepares the cached player on the ring stream from a raw resource, returning null when the
     * resource can't be opened or prepared. Once the resource is opened, the finally block closes
     * its descriptor on every path.
     */
    private MediaPlayer loadMediaPlayer(int soundRes) {
        ringtonePlayer = createMediaPlayer();
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);

        AssetFileDescriptor soundFile = getResources().openRawResourceFd(soundRes);
        if (soundFile == null) {
            AppLogger.logWarning(TAG, "Failed to open ringing file.");
            return null;
        }
        try {
            ringtonePlayer.setDataSource(
                    soundFile.getFileDescriptor(), soundFile.getStartOffset(),
                    soundFile.getLength());
            ringtonePlayer.prepare();
        } catch (IOException e) {
            AppLogger.logError(TAG, "Failed to load media player.", e);
            ringtonePlayer.release();
            return null;
        } finally {
            try {
                soundFile.close();
            } catch (IOException e) {
                AppLogger.logWarning(TAG, "Failed to close ringing file.");
            }
        }
        return ringtonePlayer;
    }

    /**
     * Loads the cancel sound on first use and reuses the player until releasePlayers clears it.
     */
    private MediaPlayer getCancelPlayer() {
        if (ringtonePlayer == null) {
            ringtonePlayer = loadMediaPlayer(R.raw.audio_cancel);
        }
        return ringtonePlayer;
    }

    private void startToneGenerator() {
        // Volume 100 is the top of ToneGenerator's 0 to 100 range; the tone plays on the
        // voice-call stream until exitCallAudioMode stops it.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
        toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    private void releasePlayers() {
        if (ringtone != null) {
            ringtone = null;
        }
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    /**
     * Returns the cached player when there is one, so loadMediaPlayer reuses it instead of
     * creating a second.
     */
    protected MediaPlayer createMediaPlayer() {
        if (ringtonePlayer == null) {
            ringtonePlayer = new MediaPlayer();
        }
        return ringtonePlayer;
    }

    @Override
    public Contact getContact() {
        return null;
    }

    public BaseCall getCallHandler() {
        return controlsListener == null ? null : controlsListener.getCall();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        transport = new VideoRoom(context);
        // The host context must implement CallControlsListener; otherwise attaching fails with a
        // ClassCastException that names the context.
        try {
            controlsListener = (CallControlsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ControlsListener");
        }
        headsetReceiver = new HeadsetPlugReceiver();
        // Stays registered until onDetach unregisters it and clears the field.
        getActivity().registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    protected void playCancelSound() {
        MediaPlayer player = getCancelPlayer();
        // Nothing plays when the sound could not be loaded.
        if (player == null) return;
        player.start();
    }

    /**
     * Requires a current call from getCallHandler, because its isIncoming result decides whether
     * the tone starts.
     */
    protected void enterCallAudioMode() {
        // Saved before switching to MODE_RINGTONE so that exitCallAudioMode can restore it.
        savedAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_RINGTONE);

        /* Route audio to a Bluetooth headset when Bluetooth is on */
        if (BluetoothAdapter.getDefaultAdapter() != null &&
                BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothManager.connectHeadset(getActivity().getApplicationContext(), true);
        }

        BaseCall call = getCallHandler();
        if (call.isIncoming()) {
            startToneGenerator();
        }
    }

    protected void exitCallAudioMode() {
        audioManager.setMode(savedAudioMode);

        if (BluetoothAdapter.getDefaultAdapter() != null &&
                BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothManager.disconnectHeadset(getContext());
        }

        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            // Clearing the field after release makes a repeated exit skip the tone generator.
            toneGenerator = null;
        }
    }

    public void onCallAnswered() {
    }

    public void onCallCancelled() {
    }

    public void onCallRejected() {
    }

    @Override
    public void onDestroyView() {
        AppLogger.logDebug(TAG, "onDestroyView()");
        // After this release, the next playCancelSound loads the sound again.
        releasePlayers();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (controlsListener != null) {
            controlsListener = null;
        }
        if (transport != null) {
            transport = null;
        }
        if (headsetReceiver != null) {
            getActivity().unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /** Switches the speakerphone when a headset is plugged in or out. */
    class HeadsetPlugReceiver extends BroadcastReceiver {
         @Override
         public void onReceive(Context context, Intent intent) {
             if (intent == null) {
                 return;
             }
             String action = intent.getAction();
             if (!action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                 return;
             }
             // A missing state extra reads as -1, which matches neither branch and is ignored.
             int state = intent.getIntExtra("state", -1);
             if (state == 0) {
                 // Headset unplugged, speaker on for video calls.
                 audioManager.setSpeakerphoneOn(getCallHandler().getCallType() == 0);
             } else if (state == 1) {
                 // Headset plugged in.
                 if (audioManager.isSpeakerphoneOn()) {
                     audioManager.setSpeakerphoneOn(false);
                 }
             }
         }
     }
}
