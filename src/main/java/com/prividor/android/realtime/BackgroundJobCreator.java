/*
 * Maps the job library's tags to new connect or disconnect job instances, returning null for any
 * other tag. Each job's TAG constant must stay distinct for the switch to compile and route
 * correctly.
 */
package com.prividor.android.realtime;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class BackgroundJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case MqttConnectJob.TAG:
                return new MqttConnectJob();
            case MqttDisconnectJob.TAG:
                return new MqttDisconnectJob();
            default:
                return null;
        }
    }
}
