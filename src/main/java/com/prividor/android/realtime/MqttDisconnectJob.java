package com.prividor.android.realtime;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import app.core.AccountManager;

/**
 * Background job that tears down the real-time connection through AccountManager; scheduled only
 * when no request with its tag exists.
 */
public class MqttDisconnectJob extends Job {

    public static final String TAG = "job_note_wake";

    public static void scheduleJob() {
        if (!JobManager.instance().getAllJobRequestsForTag(TAG).isEmpty()) {
            return;
        }

        // Unlike the connect job, this request does not set setUpdateCurrent.
        new JobRequest.Builder(TAG)
                .startNow()
                .build()
                .schedule();
    }

    @Override
    protected Result onRunJob(Params params) {
        AccountManager.getInstance().disconnectRealTime();
        return Result.SUCCESS;
    }
}
