/*
 * Fetches a conversation's service contexts from the API and exposes them as an Observable.
 * Subscribing to observeContexts stores that subscriber's emitter in a shared field and starts a
 * GET request on the io scheduler. The response is converted on that thread and delivered on the
 * main thread, where ContextsSubscriber pushes the list into the stored emitter. Because the
 * emitter lives in one field, each new subscription replaces the one that receives results.
 */
package com.prividor.android.conversation;

import android.util.Log;

import com.prividor.android.api.ContextualConversationEnvelope;
import com.prividor.android.api.ConversationContext;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.exceptions.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.core.AccountManager;
import app.model2.ServiceContext;
import app.rx.SingleResultSubscriber;

import rx.Emitter;
import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ConversationContextFetcher {

  public static final String TAG = "com.prividor.android.conversation.e";
  private PrividorClient client = AccountManager.getInstance().getApiClient();
  private Emitter<List<ServiceContext>> emitter;

  private Single<List<ServiceContext>> requestContexts(long conversationId) {
    // For conversation 42 the request is a GET to "/conversations/42/contexts", built from the
    // client's basic request builder.
    return sendContextsRequest(client.getBasicRequestBuilder().method("GET").url(contextsPath(conversationId)));
  }

  private void loadContexts(long conversationId) {
    requestContexts(conversationId)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new ContextsSubscriber());
  }

  private String contextsPath(long conversationId) {
    return "/conversations/" + conversationId + "/contexts";
  }

  public Observable<List<ServiceContext>> observeContexts(
    final long conversationId) {
    // LATEST backpressure keeps only the newest list if the downstream falls behind.
    return Observable.create(new Action1<Emitter<List<ServiceContext>>>() {
      @Override
      public void call(Emitter<List<ServiceContext>> listEmitter) {
        // Must be stored before loading starts, since the subscriber reads this field when the
        // result arrives.
        emitter = listEmitter;
        loadContexts(conversationId);
      }
    }, Emitter.BackpressureMode.LATEST);
  }

  private Single<List<ServiceContext>> sendContextsRequest(
    final HttpRequestBuilder requestBuilder) {
    return Single.fromCallable(new Callable<List<ServiceContext>>() {

      @Override
      public List<ServiceContext> call() throws Exception {
        try {
          ContextualConversationEnvelope response = requestBuilder.send(ContextualConversationEnvelope.class);
          Log.d(TAG, "Response ContextualConversationsInfo : " + response);

          // A response that parses but is not successful becomes an ApiException carrying the
          // response.
          if (!response.isSuccessful()) {
            throw new ApiException(response);
          }

          return toContexts(response.getConversationContextList());
        } catch (IOException | ApiException e) {
          // Checked exceptions are rethrown unchecked, so the Single reports them as an error
          // instead of a list.
          throw Exceptions.propagate(e);
        }
      }
    });
  }

  private List<ServiceContext> toContexts(
    List<ConversationContext> conversationContextList) {
    List<ServiceContext> serviceContextList = new ArrayList<>();
    Log.d(TAG, "Response Conversation Context Size : " + conversationContextList.size());
    for (ConversationContext conversationContext : conversationContextList) {
      serviceContextList.add(ServiceContext.fromConversationContext(conversationContext));
    }
    return serviceContextList;
  }

  private class ContextsSubscriber extends SingleResultSubscriber<List<ServiceContext>> {

    @Override
    public void onSuccess(List<ServiceContext> serviceContexts) {
      // Results that arrive before any subscription has set the emitter are dropped.
      if (emitter != null) {
        emitter.onNext(serviceContexts);
      }
    }
  }
}
