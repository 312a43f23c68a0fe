/*
 * Schedules the MQTT connect job whenever it receives a broadcast, but only for a verified
 * account; the intent's action is not checked.
 */
package com.prividor.android.realtime.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prividor.android.realtime.MqttConnectJob;

import app.core.AccountManager;

/** Schedules the MQTT connect job when signed in. */
public class MqttOnBootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AccountManager.getInstance().isVerified()) {
            MqttConnectJob.scheduleJob();
        }
    }
}
