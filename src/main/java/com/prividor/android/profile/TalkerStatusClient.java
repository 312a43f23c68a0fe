package com.prividor.android.profile;

import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.Status;
import com.prividor.android.api.Talker;
import com.prividor.android.api.TalkerEnvelope;

import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Single;
import rx.exceptions.Exceptions;

import app.core.AccountManager;

/**
 * Sets and clears the user's status on the server, through the talker update.
 */
public class TalkerStatusClient {

    private PrividorClient api = AccountManager.getInstance().getApiClient();

    /**
     * The request is sent only on subscription. The result is the HTTP success flag, and an
     * IOException reaches the subscriber's error path.
     */
    public Single<Boolean> setStatus(final Status status) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Talker talker = new Talker();
                talker.setStatus(status);
                try {
                    return api.getBasicRequestBuilder()
                            .method("PUT")
                            .url("/talker")
                            .body(new TalkerEnvelope(talker))
                            .send()
                            .isSuccessful();
                } catch (IOException e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    /**
     * Sends a status without emoji, text or end, which leaves the user with none.
     */
    public Single<Boolean> clearStatus() {
        return setStatus(new Status());
    }
}
