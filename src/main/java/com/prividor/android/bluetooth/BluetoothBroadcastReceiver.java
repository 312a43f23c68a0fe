/*
 * Turns Bluetooth SCO audio on for a connection broadcast and off for any other broadcast it
 * receives.
 */
package com.prividor.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Routes call audio to a Bluetooth headset when one connects, and away from it when it goes.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Connected means an ACL connect action, or an EXTRA_CONNECTION_STATE equal to
        // STATE_CONNECTED. A missing extra reads as -1, so any other broadcast counts as a
        // disconnect.
        boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())
                || intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1) == BluetoothAdapter.STATE_CONNECTED;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The SCO routing flag and the SCO link are switched together.
        audioManager.setBluetoothScoOn(connected);
        if (connected) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
    }
}
