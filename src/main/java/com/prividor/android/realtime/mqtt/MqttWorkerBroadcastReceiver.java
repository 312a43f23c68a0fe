/*
 * Forwards each broadcast it receives to MqttWorkerIntentService as a wakeful service start. The
 * action comes from a string extra, and all extras are copied across.
 */
package com.prividor.android.realtime.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class MqttWorkerBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent passedIntent = new Intent();
        passedIntent.setComponent(new ComponentName(context.getPackageName(), MqttWorkerIntentService.class.getName()));

        // If the extra is missing, the forwarded intent has a null action.
        passedIntent.setAction(intent.getStringExtra("com.prividor.android.realtime.mqtt.MqttService.WORKER_RECEIVER_ACTION_TO_PASS"));
        passedIntent.putExtras(intent.getExtras());
        // The wake lock held by startWakefulService lasts until the service completes the wakeful
        // intent.
        WakefulBroadcastReceiver.startWakefulService(context, passedIntent);
    }
}
