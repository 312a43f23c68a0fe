/*
 * Watches Bluetooth headset state and switches call audio between Bluetooth SCO and the
 * speakerphone. connectHeadset asks the default adapter for a headset profile proxy. The listener
 * it passes turns SCO on when the proxy reports connected devices. On disconnect, the listener
 * turns SCO off and picks speaker on or off from the active call in AccountManager's call session.
 * The headset proxy and the lazily fetched audioManager are shared by that listener,
 * disconnectHeadset and closeProxy, so those two reach the proxy only after a connect has
 * delivered it. The intent filter gets its actions only in listen, which is also the only path
 * that registers the receiver.
 */
package com.prividor.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.prividor.android.calling.voip.BaseCall;

import java.util.List;

import app.core.AccountManager;

/**
 * Monitor Bluetooth headset connections.
 */
public class BluetoothHeadsetMonitor {

    /**
     * Null when the device has no Bluetooth adapter; both adapter calls below check for that
     * first.
     */
    private BluetoothAdapter adapter;
    /**
     * Set by the profile listener once the proxy connects and cleared when it disconnects.
     */
    private BluetoothHeadset headset;
    private BluetoothBroadcastReceiver receiver;
    /**
     * Lets unregisterReceiver skip the platform call when listen never ran or the receiver was
     * already unregistered.
     */
    private boolean registered;
    private IntentFilter filter;
    private AudioManager audioManager;

    public BluetoothHeadsetMonitor() {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.receiver = new BluetoothBroadcastReceiver();
        this.registered = false;
        // Starts empty; listen adds the actions before registering.
        filter = new IntentFilter();

    }

    private void registerReceiver(Context context) {
        this.registered = true;
        context.registerReceiver(this.receiver, this.filter);
    }

    public void unregisterReceiver(Context context) {
        if (this.registered) {
            this.registered = false;
            context.unregisterReceiver(this.receiver);
        }
    }

    public void listen(Context context) {
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        this.registerReceiver(context);
    }

    /**
     * Asynchronous: getProfileProxy returns at once and the outcome arrives in the listener.
     * defaultToSpeaker matters only when no headset device is connected or the proxy disconnects,
     * and then turns the speakerphone on.
     */
    public void connectHeadset(final Context context, final boolean defaultToSpeaker) {
        BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    if (null==audioManager) {
                        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    }
                    headset = (BluetoothHeadset) proxy;
                    List<BluetoothDevice> devices = headset.getConnectedDevices();
                    // With at least one connected headset, SCO is flagged on and started; with
                    // none, routing is left alone unless defaultToSpeaker asks for the speaker.
                    if (devices.size() > 0) {
                        audioManager.setBluetoothScoOn(true);
                        audioManager.startBluetoothSco();
                    } else if (defaultToSpeaker) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                }
            }
            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    // Runs before headset is cleared, so disconnectHeadset can still query the
                    // proxy's connected devices.
                    disconnectHeadset(context);
                    headset = null;
                    if (defaultToSpeaker) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                }
                // If call is idle reset to speaker
                if (isCallIdle()) {
                    // This runs for any profile and decides last, so it overrides the
                    // defaultToSpeaker choice made just above.
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }

            }
        };
        // Establish connection to the proxy.
        if (adapter!=null) {
            adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        }
    }

    /**
     * True only when an active call exists and its type is 0. With no active call this returns
     * false, which makes onServiceDisconnected turn the speakerphone off.
     */
    public boolean isCallIdle() {
        BaseCall call = AccountManager.getInstance().getCallSession().getActiveCall();
        return call!=null && call.getCallType()==0;
    }

    public void disconnectHeadset(Context context) {
        // With no proxy or no cached audio manager there is no device list to check, so SCO is
        // switched off unconditionally through a freshly fetched AudioManager.
        if (null == headset || null == audioManager) {
            AudioManager systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            systemAudioManager.setBluetoothScoOn(false);
            systemAudioManager.stopBluetoothSco();
            return;
        }
        List<BluetoothDevice> devices = headset.getConnectedDevices();
        // SCO is stopped only while the proxy still lists a connected device; with none, nothing
        // changes.
        if (devices.size() > 0) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
        }
    }

    /**
     * Passes whatever headset holds, which is null until the listener has connected.
     */
    public void closeProxy() {
        if (adapter!=null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
    }
}
