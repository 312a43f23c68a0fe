package com.prividor.android.bluetooth;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes call audio to Bluetooth.
 */
public class BluetoothAudioRouter {

    private BluetoothHeadsetMonitor monitor;

    public void setSpeakerOn(boolean on) {

    }

    /**
     * Connects Bluetooth audio, if available.
     * @param context the application context.
     */
    public void startSco(Context context) {
        // With false, the speaker is left unchanged when no headset device is connected.
        getMonitor().connectHeadset(context, false);
    }

    /**
     * Disconnects Bluetooth audio if enabled.
     * @param context the application context.
     */
    public void stopSco(Context context) {
        // Stops SCO directly on the system audio manager, without going through the monitor or its
        // profile proxy.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    private BluetoothHeadsetMonitor getMonitor() {
        if (monitor==null) {
            monitor = new BluetoothHeadsetMonitor();
        }
        return monitor;
    }


}
