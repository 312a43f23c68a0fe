/*
 * Sends the voice assist end time to the server as a PUT to /device/voice_assist. The request is
 * wrapped in a Single, so it runs only when subscribed and on the subscriber's chosen scheduler,
 * and yields whether the response was successful.
 */
package com.prividor.android.voice;

import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.VoiceAssistStatus;

import app.core.AccountManager;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Single;
import rx.exceptions.Exceptions;

public class VoiceAssistRepository {

    private PrividorClient client;

    public VoiceAssistRepository() {
        this.client = AccountManager.getInstance().getApiClient();
    }

    /**
     * Null stays null; otherwise the instant is printed as ISO 8601 in UTC, so 14:00 at +02:00 is
     * sent as 12:00 with a Z suffix.
     */
    private String formatUtc(DateTime dateTime) {
        return (dateTime == null) ? null : dateTime.withZone(DateTimeZone.UTC).toString();
    }

    private VoiceAssistStatus toStatus(final DateTime dateTime) {
        return new VoiceAssistStatus(formatUtc(dateTime));
    }

    public Single<Boolean> updateVoiceAssist(final DateTime dateTime) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return client.getBasicRequestBuilder()
                          .method("PUT")
                          .url("/device/voice_assist")
                          .body(toStatus(dateTime))
                          .send()
                          .isSuccessful();
                } catch (IOException e) {
                    // This call() declares no checked exceptions, so the IOException is wrapped as
                    // unchecked and reaches the subscriber's onError.
                    throw Exceptions.propagate(e);
                }
            }
        });
    }
}
