/*
 * Sends bulletin create and update requests for one organization, each wrapped in a Single whose
 * blocking HTTP call runs only when subscribed. Every request carries the organization id as the
 * X-Zinc-Organization header. The update methods PUT to a per-bulletin URL built from the remote
 * id, and create POSTs to the collection path. A response that is not successful becomes an
 * ApiException, and that or an IOException is rethrown unchecked so the Single reports it through
 * onError.
 */
package com.prividor.android.bulletins.composer;

import com.prividor.android.api.BulletinUpdateEnvelope;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.Envelope;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.api.SentBulletinEnvelope;
import com.prividor.android.exceptions.ApiException;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import app.model2.BulletinInfo;
import rx.Single;
import rx.exceptions.Exceptions;

public class BulletinService {
  private PrividorClient client;
  private long organizationId;

  public BulletinService(PrividorClient client, long organizationId) {
    this.client = client;
    this.organizationId = organizationId;
  }

  /**
   * With a remote id of 42 the path is /admin/bulletins/42; the id is concatenated as is.
   */
  private String bulletinUrl(final BulletinInfo bulletin) {
    return "/admin/bulletins/" + bulletin.getRemoteId();
  }

  /**
   * Sets expiresAt to the current time in epoch milliseconds on a builder made from the bulletin,
   * so the bulletin is sent as expiring now.
   */
  private BulletinInfo withTimestamp(BulletinInfo bulletin) {
    BulletinInfo.Builder builder = bulletin.toBuilder();
    builder.setExpiresAt(DateTime.now().getMillis());
    return builder.build();
  }

  /**
   * Emits the bulletin parsed from the server's response, not the instance passed in.
   */
  public Single<BulletinInfo> update(final BulletinInfo bulletin) {
    return Single.fromCallable(new Callable<BulletinInfo>() {
      @Override
      public BulletinInfo call() throws Exception {
        try {
          BulletinUpdateEnvelope response = authorizedRequest()
              .method("PUT")
              .url(bulletinUrl(bulletin))
              .body(new SentBulletinEnvelope(bulletin))
              .send(BulletinUpdateEnvelope.class);
          if (!response.isSuccessful()) {
            throw new ApiException(response);
          }

          return BulletinInfo.fromBulletin(response.getBulletin());
        }
        catch (IOException | ApiException e) {
          // Exceptions.propagate wraps the checked exception in an unchecked one so it escapes
          // call and reaches the subscriber's onError.
          throw Exceptions.propagate(e);
        }
      }
    });
  }

  /**
   * Sends the same PUT as update, but with the now-stamped copy; the response body is not read and
   * the Single emits null on success.
   */
  public Single<Void> updateTimestamp(final BulletinInfo bulletin) {
    return Single.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        try {
          BulletinUpdateEnvelope response = authorizedRequest()
              .method("PUT")
              .url(bulletinUrl(bulletin))
              .body(new SentBulletinEnvelope(withTimestamp(bulletin)))
              .send(BulletinUpdateEnvelope.class);

          if (!response.isSuccessful()) {
            throw new ApiException(response);
          }

          return null;
        }
        catch (IOException | ApiException e) {
          throw Exceptions.propagate(e);
        }
      }
    });
  }

  /**
   * Creates the bulletin.
   *
   * @param bulletin   The outgoing bulletin.
   *
   * @return observable response containing the count from the response meta, if successful.
   */
  public Single<Integer> create(final BulletinInfo bulletin) {
    return Single.fromCallable(new Callable<Integer>() {
      @Override
      public Integer call() {
        try {
          // Adds the same organization header that authorizedRequest adds, here inline.
          Envelope response = client.getBasicRequestBuilder()
              .method("POST")
              .url("/admin/bulletins")
              .header("X-Zinc-Organization", String.valueOf(organizationId))
              .body(new SentBulletinEnvelope(bulletin))
              .send();
          if (!response.isSuccessful()) {
            throw new ApiException(response);
          }
          return response.getMeta().getCount();
        }
        catch (IOException | ApiException e) {
          throw Exceptions.propagate(e);
        }
      }
    });
  }

  /**
   * Used by both PUT methods: a basic request from the client with the organization id as a
   * header.
   */
  private HttpRequestBuilder authorizedRequest() {
    return client.getBasicRequestBuilder()
        .header("X-Zinc-Organization", String.valueOf(organizationId));
  }
}
