/*
 * Network callback for API 24 and up that turns connectivity changes into jobs. A network becoming
 * available schedules a real-time connect; losing one schedules a disconnect. Both scheduling
 * calls skip if a request is already pending.
 */
package com.prividor.android.realtime;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.Network;

import app.core.AppLogger;

@TargetApi(24)
public class NetworkCallback extends ConnectivityManager.NetworkCallback {

    public final String TAG = NetworkCallback.class.getSimpleName();

    @Override
    public void onAvailable(Network network) {
        AppLogger.logInfo(TAG, "onAvailable()");
        super.onAvailable(network);

        // The connect itself runs later on the job library's thread, not inside this callback.
        MqttConnectJob.scheduleJob();
    }

    @Override
    public void onLost(Network network) {
        AppLogger.logInfo(TAG, "onLost()");
        super.onLost(network);

        // Disconnect is also deferred to a job, so a quick lost-then-available pair can leave both
        // jobs pending at once.
        MqttDisconnectJob.scheduleJob();
    }
}
