/*
 * Converts bulletin API results into BulletinInfo models and adds an offline fallback for first
 * pages. A page load converts the fetched list and, when offset is 0, saves it to the cache. On
 * any error it returns the cached list for a first page, or a null result for a later page.
 * Default pages use the received cache and organization pages use the sent cache. Unviewed and
 * search loads only convert, so their errors reach the subscriber unchanged.
 */
package com.prividor.android.bulletins;

import com.prividor.android.api.Bulletin;

import app.model2.BulletinInfo;

import java.util.ArrayList;
import java.util.List;

import rx.Single;
import rx.functions.Action1;
import rx.functions.Func1;

public class BulletinRepository {

  BulletinApiClient apiClient = new BulletinApiClient();
  BulletinCache cache = new BulletinCache();

  /**
   * Turns an offset into a 1-based page number by integer division. For example, offset 40 with
   * pageSize 20 gives page 3, and offset 45 also gives page 3. A pageSize of 0 throws
   * ArithmeticException.
   */
  private int toPageNumber(int offset, int pageSize) {
    return (offset / pageSize) + 1;
  }

  public Single<List<BulletinInfo>> loadPage(final int offset, int pageSize) {
    int page = toPageNumber(offset, pageSize);
    return apiClient.fetchPage(page, pageSize)
        .flatMap(new Func1<List<Bulletin>, Single<List<BulletinInfo>>>() {
          @Override
          public Single<List<BulletinInfo>> call(List<Bulletin> bulletins) {
            // Wrapping the result in Single.just makes this flatMap behave like a plain map.
            return Single.just(toModels(bulletins));
          }
        })
        .doOnSuccess(new Action1<List<BulletinInfo>>() {
          @Override
          public void call(List<BulletinInfo> bulletins) {
            // Only the first page is saved, so the received cache holds the newest page and
            // nothing beyond it.
            if (offset == 0) {
              cache.saveReceived(bulletins);
            }
          }
        })
        .onErrorResumeNext(new Func1<Throwable, Single<? extends List<BulletinInfo>>>() {
          @Override
          public Single<? extends List<BulletinInfo>> call(Throwable throwable) {
            if (offset == 0) {
              return cache.loadReceived();
            }

            // Turns the failure into a successful null result. BulletinListPresenter ignores a
            // null list, so a failed later page shows nothing and raises no error.
            return Single.just(null);
          }
        });
  }

  public Single<List<BulletinInfo>> loadOrganizationPage(long organizationRemoteId, final int offset, int pageSize) {
    return apiClient.fetchAdminPage(organizationRemoteId, offset, pageSize)
        .flatMap(new Func1<List<Bulletin>, Single<List<BulletinInfo>>>() {
          @Override
          public Single<List<BulletinInfo>> call(List<Bulletin> bulletins) {
            return Single.just(toModels(bulletins));
          }
        })
        .doOnSuccess(new Action1<List<BulletinInfo>>() {
          @Override
          public void call(List<BulletinInfo> bulletins) {
            if (offset == 0) {
              // Organization first pages go to the sent cache, not the received one.
              cache.saveSent(bulletins);
            }
          }
        })
        .onErrorResumeNext(new Func1<Throwable, Single<? extends List<BulletinInfo>>>() {
          @Override
          public Single<? extends List<BulletinInfo>> call(Throwable throwable) {
            if (offset == 0) {
              // Falls back to the cached sent list only for a first page, as in loadPage.
              return cache.loadSent();
            }

            return Single.just(null);
          }
        });
  }

  public Single<List<BulletinInfo>> loadUnviewed() {
    return apiClient.fetchUnviewed()
      .map(new Func1<List<Bulletin>, List<BulletinInfo>>() {
        @Override
        public List<BulletinInfo> call(List<Bulletin> bulletins) {
          // Unlike the page loads, this has no onErrorResumeNext, so a failure reaches the
          // subscriber's onError.
          return toModels(bulletins);
        }
      });
  }

  public Single<List<BulletinInfo>> searchBulletins(String query) {
    return apiClient.searchBulletins(query)
      .map(new Func1<List<Bulletin>, List<BulletinInfo>>() {
        @Override
        public List<BulletinInfo> call(List<Bulletin> bulletins) {
          return toModels(bulletins);
        }
      });
  }

  public Single<List<BulletinInfo>> searchOrganizationBulletins(long organizationRemoteId, String query) {
    return apiClient.searchAdminBulletins(organizationRemoteId, query)
        .map(new Func1<List<Bulletin>, List<BulletinInfo>>() {
          @Override
          public List<BulletinInfo> call(List<Bulletin> bulletins) {
            return toModels(bulletins);
          }
        });
  }
  /**
   * Builds a new list with one model per bulletin, in the same order. A null input list throws
   * NullPointerException.
   */
  private List<BulletinInfo> toModels(List<Bulletin> bulletins) {
    ArrayList<BulletinInfo> bulletinModels = new ArrayList<>();
    for(Bulletin bulletin : bulletins) {
      BulletinInfo bulletinInfo = BulletinInfo.fromBulletin(bulletin);
      bulletinModels.add(bulletinInfo);
    }
    return bulletinModels;
  }
}
