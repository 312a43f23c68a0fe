/*
 * A background job that brings up the real-time connection through AccountManager as soon as the
 * job library can run it. scheduleJob adds at most one pending request at a time.
 */
package com.prividor.android.realtime;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import app.core.AccountManager;

public class MqttConnectJob extends Job {

    public static final String TAG = "job_mqtt_connect";

    public static void scheduleJob() {
        // Returns early while any request with this tag exists, so repeated network callbacks do
        // not queue duplicate connects.
        if (!JobManager.instance().getAllJobRequestsForTag(TAG).isEmpty()) {
            return;
        }

        // startNow asks for an immediate run; setUpdateCurrent(true) has the library replace an
        // existing request with the same tag.
        new JobRequest.Builder(TAG)
                .startNow()
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    @Override
    protected Result onRunJob(Params params) {
        AccountManager.getInstance().connectRealTime();
        return Result.SUCCESS;
    }
}
