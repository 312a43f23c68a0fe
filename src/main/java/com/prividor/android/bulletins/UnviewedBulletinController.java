/*
 * Loads unviewed bulletins and either publishes a count or also shows them one by one as dialogs.
 * Both entry points load on the io scheduler and handle the result on the main thread. There the
 * list is filtered with isNotInfo and an UnviewedCountEvent is posted. Showing treats the filtered
 * list as a queue: each dismissal cancels that bulletin's notification and shows the next one, and
 * the last dismissal posts UnviewedBulletinsChangedEvent. No dialog is started while another
 * bulletin dialog is showing or after the activity is destroyed.
 */
package com.prividor.android.bulletins;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import de.greenrobot.event.EventBus;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model2.BulletinInfo;
import app.rx.SingleResultSubscriber;

import com.prividor.android.notifications.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UnviewedBulletinController {
  public static final String TAG = "c";

  private BulletinRepository repository;
  private Context context;
  private EventBus eventBus;

  /**
   * Keeps the application context so notifications can be cancelled after the activity that showed
   * a dialog is gone.
   */
  public UnviewedBulletinController(BulletinRepository repository, Context applicationContext, EventBus eventBus) {
    this.repository = repository;
    this.context = applicationContext;
    this.eventBus = eventBus;
  }

  /**
   * Builds a controller with a new repository and the account manager's application and event bus.
   */
  public static UnviewedBulletinController create(AccountManager accountManager) {
    return new UnviewedBulletinController(new BulletinRepository(), accountManager.getApplication(), accountManager.getEventBus());
  }

  public void showUnviewedBulletins(final Activity activity) {
    AppLogger.logDebug(TAG, "showUnviewedBulletins()");
    repository.loadUnviewed()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new SingleResultSubscriber<List<BulletinInfo>>() {
          @Override
          public void onSuccess(List<BulletinInfo> bulletins) {
            List<BulletinInfo> unviewedBulletins = filterAndPostCount(bulletins);
            showNextDialog(activity, unviewedBulletins);
          }
        });
  }

  public void updateUnviewedBulletins(final Activity activity) {
    AppLogger.logDebug(TAG, "updateUnviewedBulletinsData()");
    // Same load as showUnviewedBulletins, but it only posts the count and shows no dialogs.
    repository.loadUnviewed()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new SingleResultSubscriber<List<BulletinInfo>>() {
          @Override
          public void onSuccess(List<BulletinInfo> bulletins) {
            filterAndPostCount(bulletins);
          }
        });
  }

  private List<BulletinInfo> filterUnviewed(List<BulletinInfo> bulletins) {
    List<BulletinInfo> unviewedBulletins = new ArrayList<>();
    for (BulletinInfo bulletin : bulletins) {
      // Keeps only bulletins for which isNotInfo returns true, in their original order.
      if (bulletin.isNotInfo()) {
        unviewedBulletins.add(bulletin);
      }
    }
    return unviewedBulletins;
  }

  private boolean isActivityDestroyed(final Activity activity) {
    return activity.isDestroyed();
  }

  private List<BulletinInfo> filterAndPostCount(List<BulletinInfo> bulletins) {
    List<BulletinInfo> unviewedBulletins = filterUnviewed(bulletins);
    // The count is the number of bulletins that failed isNotInfo. For example, 5 loaded and 3 kept
    // gives a count of 2.
    int count = bulletins.size() - unviewedBulletins.size();
    if (count >= 0) {
      this.eventBus.post(new UnviewedCountEvent(count));
    }

    return unviewedBulletins;
  }

  private void showNextDialog(final Activity activity, final List<BulletinInfo> bulletins) {
    // Returning here drops the remaining bulletins for this call; they are not queued for later.
    if (BulletinDialogFragment.isShowing()) {
      return;
    }

    if (bulletins.isEmpty()) {
      return;
    }

    // A destroyed activity cannot show a dialog, so the rest of the chain stops.
    if (isActivityDestroyed(activity)) {
      return;
    }

    // remove(0) changes the same list the dismiss listener holds, so each dismissal sees only the
    // bulletins not yet shown.
    final BulletinInfo nextBulletin = bulletins.remove(0);
    final BulletinDialogFragment messageDialog = BulletinDialogFragment.newInstance(nextBulletin);
    messageDialog.setDismissListener(new BulletinDialogFragment.DismissListener() {
      @Override
      public void onDismissed(BulletinInfo bulletin) {
        // Cancels the notification of the dismissed bulletin, identified by its remote id.
        NotificationHelper.cancelNextNotification(context, bulletin.getRemoteId());

        if (!bulletins.isEmpty()) {
          // Chains through the same checks, so a destroyed activity or another showing dialog ends
          // the sequence.
          showNextDialog(activity, bulletins);
        } else {
          eventBus.post(new UnviewedBulletinsChangedEvent());
        }
      }
    });

    // Show bulletin dialog and track open
    AppLogger.logDebug(TAG, "showBulletinDialog() showing - " + nextBulletin.getRemoteId());
    // The activity must be an AppCompatActivity; any other activity throws ClassCastException
    // here.
    messageDialog.showInManager(((AppCompatActivity) activity).getSupportFragmentManager());
    messageDialog.trackOpened(nextBulletin.getRemoteId());
  }

}
