/*
 * Wraps the bulletin HTTP endpoints as lazy RxJava Singles. Each public method takes a basic
 * request builder from the shared API client and makes it a GET request. It adds a path with query
 * parameters and, for the admin endpoints, an organization header, then passes the request to a
 * private helper that sends it on subscription. A successful envelope yields its bulletin list,
 * and an unsuccessful one becomes an ApiException that reaches the subscriber's onError. Nothing
 * is sent until something subscribes, so the caller's scheduler decides which thread does the
 * network work.
 */
package com.prividor.android.bulletins;

import android.net.Uri;

import com.prividor.android.api.Bulletin;
import com.prividor.android.api.BulletinEnvelope;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.exceptions.ApiException;

import app.core.AccountManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Single;
import rx.exceptions.Exceptions;

public class BulletinApiClient {

  /**
   * Works the same way as fetchBulletins and is used by the two search methods. The request is
   * sent inside the callable, so each subscription sends it again.
   */
  private Single<List<Bulletin>> fetchBulletinsFrom(final HttpRequestBuilder request) {
    return Single.fromCallable(new Callable<List<Bulletin>>() {
      @Override
      public List<Bulletin> call() throws Exception {
        try {
          final BulletinEnvelope response = request.send(BulletinEnvelope.class);

          if (response.isSuccessful()) {
            return response.getBulletins();
          } else {
            throw new ApiException(response);
          }
        } catch (IOException | ApiException e) {
          // Exceptions.propagate rethrows an unchecked throwable unchanged and wraps a checked
          // one, such as an IOException, in a RuntimeException, so subscribers may receive the
          // wrapper rather than the original exception.
          throw Exceptions.propagate(e);
        }
      }
    });
  }

  private String adminPageUrl(int offset, int limit) {
    // For example, adminPageUrl(20, 10) gives "/admin/bulletins?offset=20&limit=10".
    return String.format("/admin/bulletins?offset=%d&limit=%d", offset, limit);
  }

  public Single<List<Bulletin>> fetchPage(int page, int pageSize) {
    return fetchBulletins(apiClient().getBasicRequestBuilder().method("GET")
      .url(pageUrl(page, pageSize)));
  }

  private String pageUrl(int page, int pageSize) {
    // For example, pageUrl(3, 25) gives "/bulletins?page=3&page_size=25".
    return String.format("/bulletins?page=%d&page_size=%d", page, pageSize);
  }

  private String searchUrl(String query) {
    // Uri.encode percent-escapes the query, so spaces or an '&' in it cannot split the parameter
    // list. The server is asked for at most 100 results.
    return "/bulletins/search?query="+ Uri.encode(query)+"&limit=100";
  }

  private String adminSearchUrl(String query) {
    return "/admin/bulletins/search?query=" + Uri.encode(query) + "&limit=100";
  }

  private PrividorClient apiClient() {
    // The client is looked up on every call instead of being stored, so each request uses whatever
    // client the account manager holds at that moment.
    return AccountManager.getInstance().getApiClient();
  }

  public Single<List<Bulletin>> fetchAdminPage(long organizationRemoteId, int page, int pageSize) {
    // The organization is sent in a header, not in the URL, so both admin endpoints build their
    // paths without it.
    return fetchBulletins(apiClient().getBasicRequestBuilder()
        .method("GET")
        .header("X-Zinc-Organization", String.valueOf(organizationRemoteId))
        .url(adminPageUrl(page, pageSize)));
  }

  public Single<List<Bulletin>> fetchUnviewed() {
    // Asks for at most 100 unviewed bulletins, and there is no paging for this list.
    return fetchBulletins(apiClient().getBasicRequestBuilder().method("GET").url(unviewedUrl(100)));
  }

  public Single<List<Bulletin>> searchBulletins(String query) {
    return fetchBulletinsFrom(apiClient().getBasicRequestBuilder().method("GET").url(searchUrl(query)));
  }

  public Single<List<Bulletin>> searchAdminBulletins(long organizationRemoteId, String query) {
    return fetchBulletinsFrom(apiClient().getBasicRequestBuilder().method("GET")
                                        .header("X-Zinc-Organization", String.valueOf(organizationRemoteId))
                                        .url(adminSearchUrl(query)));
  }

  private Single<List<Bulletin>> fetchBulletins(final HttpRequestBuilder request) {
    return Single.fromCallable(new Callable<List<Bulletin>>() {
      @Override
      public List<Bulletin> call() throws Exception {
        try {
          final BulletinEnvelope response = request.send(BulletinEnvelope.class);

          if (response.isSuccessful()) {
            return response.getBulletins();
          } else {
            throw new ApiException(response);
          }
        } catch (IOException | ApiException e) {
          throw Exceptions.propagate(e);
        }
      }
    });
  }

  private String unviewedUrl(int count) {
    // For example, unviewedUrl(100) gives "/bulletins/unviewed?limit=100".
    return String.format("/bulletins/unviewed?limit=%s", count);
  }

}
