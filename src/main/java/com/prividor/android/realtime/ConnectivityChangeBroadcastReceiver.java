package com.prividor.android.realtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.core.AppLogger;

/**
 * Before API 24, network gain and loss arrive as connectivity broadcasts; like
 * {@link NetworkCallback}, they are turned into scheduled background jobs.
 */
public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {

    public final String TAG = ConnectivityChangeBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        AppLogger.logInfo(TAG, "onReceive() noConnectivity=" + noConnectivity);
        if (noConnectivity) {
            MqttDisconnectJob.scheduleJob();
        } else {
            MqttConnectJob.scheduleJob();
        }
    }
}
