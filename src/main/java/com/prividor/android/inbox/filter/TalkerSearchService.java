/*
 * Searches talkers on the server and returns them as Contacts in an RxJava Single. search builds a
 * GET request from the client's basic request builder, using the URL from buildSearchUrl.
 * executeSearch defers sending it until the Single is subscribed and maps each Talker through
 * Contact.fromTalker. An unsuccessful response or an I/O error ends the Single with an error
 * instead of a value.
 */
package com.prividor.android.inbox.filter;

import android.net.Uri;
import android.util.Log;

import app.core.AccountManager;
import app.model2.Contact;

import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.api.Talker;
import com.prividor.android.api.TalkersEnvelope;
import com.prividor.android.exceptions.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Single;
import rx.exceptions.Exceptions;

public class TalkerSearchService {

    private String tag = TalkerSearchService.class.getSimpleName();

    /**
     * Read once when the service is constructed, so AccountManager must already provide an API
     * client at that point.
     */
    private PrividorClient client = AccountManager.getInstance().getApiClient();

    /**
     * The query is appended URL-encoded, and results are capped at 20. For "ann" without hotlines,
     * the result is /talkers/search?query=ann&limit=20.
     */
    private String buildSearchUrl(String query, boolean getHotlines) {
        StringBuilder builder = getHotlines
                ? new StringBuilder("/talkers/search?hotline=true&query=")
                : new StringBuilder("/talkers/search?query=");
        builder.append(Uri.encode(query)).append("&limit=20");
        return builder.toString();
    }

    public Single<List<Contact>> search(String query, boolean getHotlines) {
        HttpRequestBuilder builder = client.getBasicRequestBuilder().method("GET").url(buildSearchUrl(query, getHotlines));
        return executeSearch(builder);
    }

    private Single<List<Contact>> executeSearch(final HttpRequestBuilder requestBuilder) {
        // fromCallable runs call on each subscription, on whichever scheduler the subscriber
        // picks, so every subscribe sends the request again.
        return Single.fromCallable(new Callable<List<Contact>>() {
            @Override
            public List<Contact> call() throws Exception {
                try {
                    TalkersEnvelope talkerEnvelope = requestBuilder.send(TalkersEnvelope.class);
                    if (talkerEnvelope.isSuccessful()) {
                        List<Contact> response = new ArrayList<>();
                        // A successful envelope with no talkers list yields an empty list rather
                        // than null.
                        if (talkerEnvelope.getTalkers() != null) {
                            for (Talker talker : talkerEnvelope.getTalkers()) {
                                response.add(Contact.fromTalker(talker));
                            }

                        }
                        return response;
                    } else {
                        Log.d(tag, "Response search talkers: " + talkerEnvelope.isSuccessful());
                        throw new ApiException(talkerEnvelope);
                    }
                } catch (IOException | ApiException e) {
                    // Exceptions.propagate wraps the checked exception in a RuntimeException,
                    // which the Single delivers to onError.
                    throw Exceptions.propagate(e);
                }
            }
        });

    }


}
