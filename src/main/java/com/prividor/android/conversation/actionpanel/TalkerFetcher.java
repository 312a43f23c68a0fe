/*
 * Builds a GET request for one talker by id and wraps sending it in a lazy RxJava Single that
 * turns the response envelope into a Contact. fetchTalker builds the path and request, and
 * requestTalker puts off the network call until something subscribes. Transport failures and
 * unsuccessful responses both reach subscribers as errors of the Single.
 */
package com.prividor.android.conversation.actionpanel;

import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.api.TalkerEnvelope;
import com.prividor.android.exceptions.ApiException;

import java.io.IOException;
import java.util.concurrent.Callable;

import app.core.AccountManager;
import app.model2.Contact;

import rx.Single;
import rx.exceptions.Exceptions;

public class TalkerFetcher {

    private PrividorClient client = AccountManager.getInstance().getApiClient();

    /**
     * Appends the id unescaped, so "abc" becomes "/talkers/abc", and a null id becomes
     * "/talkers/null".
     */
    private String talkerPath(String talkerId) {
        StringBuilder sb = new StringBuilder();
        sb.append("/talkers/");
        sb.append(talkerId);
        return sb.toString();
    }

    public Single<Contact> fetchTalker(String talkerId) {
        HttpRequestBuilder request = client.getBasicRequestBuilder()
                .method("GET")
                .url(talkerPath(talkerId));
        return requestTalker(request);
    }

    private Single<Contact> requestTalker(final HttpRequestBuilder request) {
        // fromCallable does no work until subscription, and each new subscription sends the
        // request again.
        return Single.fromCallable(new Callable<Contact>() {
            @Override
            public Contact call() throws Exception {
                try {
                    TalkerEnvelope envelope = request.send(TalkerEnvelope.class);
                    // An envelope that parsed but reports failure is turned into an ApiException,
                    // so callers get an error instead of a value.
                    if (!envelope.isSuccessful()) throw new ApiException(envelope);
                    // A successful envelope with no talker in it maps to null, not to an error.
                    return envelope.getTalker() != null
                            ? Contact.fromTalker(envelope.getTalker())
                            : null;
                } catch (IOException | ApiException e) {
                    // A checked exception such as IOException reaches subscribers wrapped in a
                    // RuntimeException.
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

}
