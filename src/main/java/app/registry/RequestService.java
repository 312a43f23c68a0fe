/*
 * Talks to the request API through builders from the account's API client, wrapping each call in
 * an RxJava Single so the HTTP send happens only on subscription. Checked IOException and
 * ApiException are rethrown through Exceptions.propagate, so they reach the subscriber's error
 * path. Fetching open requests converts the response and hands it to RequestManager as a side
 * effect. Transfers update the local request source at call time, before anything is sent, while
 * closing a request sends a PUT and leaves the local list alone.
 */
package app.registry;

import android.net.Uri;
import android.util.Log;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.RequestInfo;

import com.prividor.android.api.Bot;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.Envelope;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.api.Owner;
import com.prividor.android.api.Request;
import com.prividor.android.api.RequestEnvelope;
import com.prividor.android.api.RequestSource;
import com.prividor.android.api.Talker;
import com.prividor.android.api.TalkersEnvelope;
import com.prividor.android.api.UpdateRequestEnvelope;
import com.prividor.android.exceptions.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import rx.Single;
import rx.exceptions.Exceptions;

public class RequestService {

    /**
     * Set once in the constructor; every public call builds its HTTP request from it.
     */
    private PrividorClient client;

    /**
     * Builds the transfer body. A contact with bot id 0 becomes an owner whose id is taken from
     * the contact's getCreatedAt value; any other contact becomes a bot source with the contact's
     * id and names. Only one of owner and source is set.
     */
    private Request buildRequest(RequestInfo requestInfo, Contact contact) {
        Request request1 = new Request();
        request1.setId(requestInfo.getId());
        request1.setTimestamp(new DateTime(requestInfo.getTimestamp()));
        request1.setConversation(requestInfo.getConversation());
        if (contact.getBotId() == 0) {
            Owner owner = new Owner();
            owner.setId(contact.getCreatedAt());
            request1.setOwner(owner);
        } else {
            RequestSource source = new RequestSource();

            Bot bot = new Bot();
            bot.setId(contact.getBotId());
            bot.setFirstName(contact.getFirstName());
            bot.setLastName(contact.getLastName());

            source.setBot(bot);
            request1.setSource(source);
        }
        return request1;
    }

    public final static String TAG = "l.b.a.p.a";

    private Single<List<Contact>> fetchHotlineTalkers(final HttpRequestBuilder requestBuilder) {
        return Single.fromCallable(new Callable<List<Contact>>() {
            @Override
            public List<Contact> call() throws Exception {

                try {
                    // The envelope is checked for success before its talkers are read; a null
                    // talker list gives an empty result.
                    TalkersEnvelope response = requestBuilder.send(TalkersEnvelope.class);
                    if (response.isSuccessful()) {

                        List<Contact> result = new ArrayList<>();
                        if (response.getTalkers() != null) {
                            for (Talker t : response.getTalkers()) {
                                result.add(Contact.fromTalker(t));
                            }
                        }
                        return result;
                    } else {
                        Log.d(TAG, "Response RequestEnvelop get hotline talkers: " + response.isSuccessful());
                        // Thrown inside the try, so the multi-catch below wraps it with
                        // Exceptions.propagate.
                        throw new ApiException(response);
                    }

                } catch (IOException | ApiException e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    /**
     * Emits true on a successful envelope; any failed send reaches the subscriber as an error.
     */
    private Single<Boolean> sendAndCheck(final HttpRequestBuilder requestBuilder) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                try {
                    Envelope response = requestBuilder.send();
                    Log.d(TAG, "Response RequestEnvelop close: " + response);
                    if (response.isSuccessful()) {
                        return true;
                    } else {
                        throw new ApiException(response);
                    }
                } catch (IOException | ApiException e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    private Single<Boolean> sendAction(final HttpRequestBuilder requestBuilder) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                try {
                    Envelope response = requestBuilder.send();
                    Log.d(TAG, "Response Envelop : " + response.isSuccessful() + response);
                    if (response.isSuccessful()) {
                        return response.isSuccessful();
                    } else {
                        throw new ApiException(response);
                    }
                } catch (IOException | ApiException e) {
                    throw Exceptions.propagate(e);
                } catch (Exception e) {
                    Log.d(TAG, "Error posting action : " + e.toString());
                }

                return null;
            }
        });
    }

    private Single<List<RequestInfo>> fetchRequests(final HttpRequestBuilder requestBuilder) {
        return Single.fromCallable(new Callable<List<RequestInfo>>() {
            @Override
            public List<RequestInfo> call() throws Exception {

                try {
                    RequestEnvelope response = requestBuilder.send(RequestEnvelope.class);
                    Log.d(TAG, "Response RequestEnvelop : " + response);
                    if (response.isSuccessful()) {
                        List<Request> result = response.getRequests();
                        // Converting also replaces RequestManager's cached list, on the thread
                        // that subscribed.
                        return convertRequests(result);
                    } else {
                        throw new ApiException(response);
                    }
                } catch (IOException | ApiException e) {
                    throw Exceptions.propagate(e);
                } catch (Exception e) {
                    Log.d(TAG, "Error getting requests : " + e.toString());
                }
                return null;

            }
        });
    }

    /**
     * A null or empty response still yields an empty list, which replaces the cache, saves it and
     * posts a change event.
     */
    private List<RequestInfo> convertRequests(final List<Request> requests) {
        final List<RequestInfo> requestInfos = new ArrayList<>();

        if (requests != null && requests.size() != 0) {
            for (Request request : requests) {
                RequestInfo requestInfo = RequestInfo.fromRequest(request);
                requestInfos.add(requestInfo);
            }

        }
        RequestManager.getInstance().setOpenRequests(requestInfos);
        return requestInfos;
    }

    /**
     * Sends GET /requests?status=open; the returned list also becomes the new cached list.
     */
    public Single<List<RequestInfo>> fetchOpenRequests() {
        return fetchRequests(client.getBasicRequestBuilder()
                .method("GET")
                .url(openRequestsUrl()));
    }

    /**
     * Same contract as sendAndCheck: true on success, otherwise an error.
     */
    private Single<Boolean> sendNoContent(final HttpRequestBuilder requestBuilder) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                try {
                    Envelope response = requestBuilder.send();
                    Log.d(TAG, "Response RequestEnvelop close: " + response);
                    if (response.isSuccessful()) {
                        return true;
                    } else {
                        throw new ApiException(response);
                    }
                } catch (IOException | ApiException e) {
                    throw Exceptions.propagate(e);
                }
            }
        });
    }

    /**
     * For example, id 42 gives "/requests/42".
     */
    private String requestUrl(long requestId) {
        return new StringBuilder("/requests")
                .append("/")
                .append(requestId)
                .toString();
    }

    /**
     * For example, id 42 gives "/requests/42/transfer".
     */
    private String transferUrl(long requestId) {
        return new StringBuilder("/requests")
                .append("/")
                .append(requestId)
                .append("/transfer")
                .toString();
    }

    // Searches talkers when a query is given, otherwise lists the hotlines
    private String buildTalkersUrl(String query) {
        // The query is appended URL-encoded. For example, "ann" gives
        // "/talkers/search?query_type=request_transfer&query=ann". An empty query takes the
        // hotline branch and appends nothing.
        return new StringBuilder(query != null && !query.isEmpty()
                ? "/talkers/search?query_type=request_transfer&query="
                : "/talkers/hotlines?page_size=100&page=1")
                .append(query != null ? Uri.encode(query) : "")
                .toString();
    }

    /**
     * Gives the fixed path "/requests?status=open".
     */
    private String openRequestsUrl() {
        return new StringBuilder("/requests")
                .append("?status=open")
                .toString();
    }

    /**
     * The payload is appended as is, without encoding, so it must already be a query string;
     * "a=1&b=2" gives the url "?a=1&b=2".
     */
    public Single<Boolean> postCustomRequest(String route, String payload) {
        return sendAction(client.getCustomRequestBuilder(route)
                .method("POST")
                .url("?" + payload));
    }

    /**
     * Sends only the id, closed status, timestamp and conversation as a PUT to /requests/{id}; the
     * local cache is not changed here.
     */
    public Single<Boolean> closeRequest(final RequestInfo request) {
        Request request1 = new Request();
        request1.setId(request.getId());
        request1.setStatus("closed");
        request1.setTimestamp(new DateTime(request.getTimestamp()));
        request1.setConversation(request.getConversation());

        final UpdateRequestEnvelope requestEnvelope = new UpdateRequestEnvelope();
        requestEnvelope.setRequest(request1);

        return sendNoContent(client.getBasicRequestBuilder()
                .method("PUT")
                .body(requestEnvelope)
                .url(requestUrl(request.getId())));
    }

    public Single<Boolean> transferRequest(final RequestInfo request, Contact contact) {

        final UpdateRequestEnvelope requestEnvelope = new UpdateRequestEnvelope();
        Request request1 = buildRequest(request, contact);
        requestEnvelope.setRequest(request1);

        // Runs when transferRequest is called, before the PUT is sent and whatever its outcome.
        // For a contact without a bot id the source is null, so the local source is cleared.
        RequestManager.getInstance().updateRequestSource(request.getId(), request1.getSource());

        return sendAndCheck(client.getBasicRequestBuilder()
                .method("PUT")
                .body(requestEnvelope)
                .url(transferUrl(request.getId())));
    }

    /**
     * A null or empty text lists the first 100 hotlines; other text runs a talker search.
     */
    public Single<List<Contact>> searchTalkers(String text) {
        return fetchHotlineTalkers(client.getBasicRequestBuilder()
                .method("GET")
                .url(buildTalkersUrl(text)));
    }

    /**
     * The client is read once here; later changes in AccountManager are not seen by this
     * instance.
     */
    public RequestService() {
        this.client = AccountManager.getInstance().getApiClient();
    }

}
