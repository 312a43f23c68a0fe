/*
 * Drives a paged bulletin list view from BulletinRepository. The view is attached and detached
 * along with its screen. While attached, the presenter is registered on the event bus and turns
 * change events into view refreshes. Loads subscribe on the io scheduler and deliver on the main
 * thread, where a page result becomes an empty, appended or last-page callback. Only the latest
 * page subscription is kept for cancelling; unviewed loads are not tracked. Every callback checks
 * for a null view, so results that arrive after detach are dropped.
 */
package com.prividor.android.bulletins;

import java.util.List;

import de.greenrobot.event.EventBus;

import app.model2.BulletinInfo;
import app.rx.SingleResultSubscriber;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BulletinListPresenter {

  private BulletinListView<List<BulletinInfo>> view;
  private Subscription subscription;
  private EventBus eventBus;
  private BulletinRepository repository;

  public BulletinListPresenter(EventBus eventBus) {
    this.eventBus = eventBus;
    this.repository = new BulletinRepository();
  }

  /**
   * The event bus calls this on the main thread because of the method's name. A refresh happens
   * only while a view is attached.
   */
  public void onEventMainThread(UnviewedBulletinsChangedEvent event) {
    if (view != null) {
      view.refresh();
    }
  }

  public void attach(BulletinListView view) {
    this.view = view;

    // The check stops a second attach from registering the presenter again, which the event bus
    // would reject.
    if (!eventBus.isRegistered(this)) {
      eventBus.register(this);
    }
  }

  public void detach() {
    view = null;

    eventBus.unregister(this);
    cancelPage();
  }

  /**
   * Cancels the page load in flight: once the list is reset, its rows would be appended to the new
   * list as well as those of the next load.
   */
  public void cancelPage() {
    if (subscription != null && !subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
  }

  public void loadPage(final int offset, int pageSize) {
    // A default page also starts an unviewed load, whose result goes to onLoaded; organization
    // pages do not start one.
    subscribePage(offset, pageSize, repository.loadPage(offset, pageSize));
    subscribeToBulletins(repository.loadUnviewed());
  }

  public void loadOrganizationPage(long organizationRemoteId, final int offset, int pageSize) {
    subscribePage(offset, pageSize, repository.loadOrganizationPage(organizationRemoteId, offset, pageSize));
  }

  public void subscribePage(
      final int offset,
      final int pageSize,
      Single<List<BulletinInfo>> pageObservable) {

    // Replaces the previous subscription without cancelling it, so cancelPage can only stop the
    // most recent page load.
    subscription = pageObservable.subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new SingleResultSubscriber<List<BulletinInfo>>() {

        @Override
        public void onSuccess(List<BulletinInfo> bulletins) {
          // A null list, which the repository emits when a later page fails, is ignored.
          if (view != null && bulletins != null) {
            // Only an empty first page counts as an empty list. A short later page is appended and
            // ends paging: with pageSize 20 and offset 40, 7 rows are appended and then
            // onLastPageReached is called.
            if (bulletins.size() == 0 && offset == 0) {
              view.onEmpty();
            } else {
              view.onAppended(bulletins);
              if (bulletins.size() < pageSize) {
                view.onLastPageReached();
              }
            }
          }
        }
      });
  }

  public void subscribeToBulletins(Single<List<BulletinInfo>> loadBulletins) {
    loadBulletins.subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new SingleResultSubscriber<List<BulletinInfo>>() {
        @Override
        public void onSuccess(List<BulletinInfo> unviewedBulletins) {
          if (view != null) {
            view.onLoaded(unviewedBulletins);
          }
        }
      });
  }

}
