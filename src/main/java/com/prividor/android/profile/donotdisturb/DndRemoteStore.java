/*
 * Sends the do-not-disturb end time to the server as a PUT to /talker/mute. A null time clears the
 * setting. The Single reports whether the server accepted the request.
 */
package com.prividor.android.profile.donotdisturb;

import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.TalkerMute;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Single;
import rx.exceptions.Exceptions;

import app.core.AccountManager;

public class DndRemoteStore {

    private PrividorClient api = AccountManager.getInstance().getApiClient();

    private String formatTime(DateTime until) {
        // Joda's toString gives an ISO-8601 string; converting to UTC first keeps the same instant
        // whatever zone the caller passed.
        return until == null ? null : until.withZone(DateTimeZone.UTC).toString();
    }

    private Object toMuteBody(DateTime until) {
        return new TalkerMute(formatTime(until));
    }

    /**
     * Nothing is sent until subscription, and each subscription sends again. A non-successful HTTP
     * status emits false, not an error.
     */
    public Single<Boolean> setMute(final DateTime until) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return api.getBasicRequestBuilder()
                            .method("PUT")
                            .url("/talker/mute")
                            .body(toMuteBody(until))
                            .send()
                            .isSuccessful();
                } catch (IOException e) {
                    // Exceptions.propagate wraps the checked exception in a RuntimeException,
                    // which fromCallable delivers as the Single's error.
                    throw Exceptions.propagate(e);
                }
            }
        });
    }
}
