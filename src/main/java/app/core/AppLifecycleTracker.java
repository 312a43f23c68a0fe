/*
 * Tracks how many activities are started to tell when the app enters the foreground (count goes 0
 * to 1) or the background (count goes back to 0), and runs the matching work in onForegrounded or
 * onBackgrounded. Activity lifecycle callbacks, which Android delivers on the main thread, also
 * keep a weak reference to the resumed activity and flag whether an activity named InboxActivity
 * exists between its create and destroy. A single pending request id is kept for callers to set,
 * test and clear. Bulletins are shown on resume only while exactly one activity is started.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.prividor.android.application.PrividorApplication;
import com.prividor.android.bulletins.BulletinDialogFragment;
import com.prividor.android.bulletins.UnviewedBulletinController;
import com.prividor.android.inbox.SnackbarService;
import com.prividor.android.notifications.UnreadCountNotifier;

import java.lang.ref.WeakReference;

import app.membership.MembershipRepository;

/**
 * This class keeps track of various state specific to application lifecycle
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = AppLifecycleTracker.class.getSimpleName();

    /**
     * Called from onActivityStopped only when the started count falls to exactly one, not when it
     * falls to zero.
     */
    public interface ForegroundListener {
        void onActivityCountDropped();
    }

    /**
     * Set when an activity whose simple class name matches InboxActivity ignoring case is created,
     * and cleared when such an activity is destroyed.
     */
    private volatile boolean inboxVisible;
    /**
     * Number of activities started but not yet stopped; a value above zero means the app is in the
     * foreground.
     */
    private volatile int startedCount = 0;
    private volatile long pendingId;
    /**
     * A weak reference, so a paused activity is not held in memory; it starts empty, so
     * getCurrentActivity returns null before the first resume.
     */
    private WeakReference<Activity> foregroundActivity = new WeakReference<>(null);
    private ForegroundListener foregroundListener;

    /**
     * Registers in the constructor, so only lifecycle events that happen after construction are
     * counted.
     */
    public AppLifecycleTracker(PrividorApplication application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Bulletins are shown only on the main thread, for a verified account, and when AccountManager
     * does not report the app as backgrounded.
     */
    private void maybeShowBulletins(Activity activity) {
        if (AccountManager.isOnMainThread()) {
            if (activity != null && AccountManager.getInstance().isVerified()) {
                if (!AccountManager.isAppBackground()) {
                    UnviewedBulletinController.create(AccountManager.getInstance()).showUnviewedBulletins(activity);
                }
            }
        }
    }


    /**
     * Method called to signal the application has come to the foreground, when the first
     * activity is started.
     */
    public void onForegrounded() {
        AppLogger.logInfo(TAG, "Application foregrounded!");
        AccountManager accountManager = AccountManager.getInstance();

        // Memberships are fetched only for a verified account with account data; the fetch runs
        // asynchronously and stores its result in the account database.
        if(accountManager.isVerified() && accountManager.hasAccountData()) {
            MembershipRepository repository = new MembershipRepository(accountManager.getAccountData().getDatabase());
            AuthorizationFetcher.fetchMemberships(
                    accountManager.getApiClient(),
                    repository
            );
        }

        // Sync, the real-time client and analytics are started on every foregrounding, whether or
        // not the account is verified.
        accountManager.getSyncManager().startSync();
        accountManager.getRealTimeClient().onApplicationForegrounded();
        AnalyticsEvents.trackActive();
    }


    /**
     * Get a reference to the currently resumed activity, if the app is in the foreground.
     * Must be called from the main thread.
     * @return The activity, if the app is in the foreground, null otherwise
     */
    public Activity getCurrentActivity() {
        AccountManager.assertOnMainThread();
        return foregroundActivity.get();
    }

    public int getStartedCount() {
        return startedCount;
    }

    public boolean isInForeground() {
        return startedCount > 0;
    }

    public boolean isInboxVisible() {
        return inboxVisible;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppLogger.onActivityCreated(activity, savedInstanceState);

        if (activity.getClass().getSimpleName().compareToIgnoreCase("InboxActivity") == 0) {

            inboxVisible = true;

        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity.getClass().getSimpleName().compareToIgnoreCase("InboxActivity") == 0) {
            inboxVisible = false;
        }

        AppLogger.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppLogger.onActivityPaused(activity);

        // Clears the reference only if it still points to the paused activity, so a reference that
        // a newer resume already set is kept.
        if (foregroundActivity.get() == activity) {
            foregroundActivity.clear();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppLogger.onActivityResumed(activity);

        foregroundActivity = new WeakReference<>(activity);

        // Example: after a cold start with one activity, the count is 1 at resume and bulletins
        // show; when A opens B, B starts before A stops, so the count is 2 at B's resume and
        // nothing is shown.
        if (startedCount == 1) {
            maybeShowBulletins(activity);
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AppLogger.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppLogger.onActivityStarted(activity);

        // Example: the first start takes the count from 0 to 1 and foregrounds the app; a move
        // from A to B goes 1, 2, 1 and does not foreground it again.
        startedCount += 1;

        if (startedCount == 1) {

            onForegrounded();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppLogger.onActivityStopped(activity);
        startedCount -= 1;

        // Reaching 0 means backgrounded; dropping from 2 to 1, for example after a transition
        // settles, only notifies the listener.
        if (startedCount == 0) {
            onBackgrounded();
        } else if (foregroundListener != null && startedCount == 1) {
            foregroundListener.onActivityCountDropped();
        }
    }

    /**
     * A single slot, so setting a new id replaces any earlier one.
     */
    public void setPendingId(long requestId) {
        pendingId = requestId;
    }

    /**
     * Method called to signal the application has moved to the background
     */
    public void onBackgrounded() {
        AppLogger.logInfo(TAG, "Application backgrounded!");

        final AccountManager accountManager = AccountManager.getInstance();
        accountManager.getSyncManager().stopSync();

        if (SnackbarService.isShowing()) {
            SnackbarService.getInstance().dismiss();
        }
        accountManager.getRealTimeClient().onApplicationBackgrounded();

        // The unread-count notification is updated when there are unread conversations and cleared
        // when the count is zero.
        if (AccountManager.getInstance().hasAccountData()) {
            int unreadCount = AccountManager.getInstance().getAccountData().countUnreadConversations();
            if (unreadCount > 0) {
                UnreadCountNotifier.update(AccountManager.getInstance().getContext(), unreadCount);
            } else {
                UnreadCountNotifier.clear(AccountManager.getInstance().getContext());
            }
        }

        // An open bulletin dialog is closed through its own close handler rather than dismissed
        // directly.
        if (AccountManager.getInstance().isVerified()
                && !AccountManager.isAppBackground()
                // If the dialog is being shown
                && BulletinDialogFragment.isShowing()
                // make sure we have an active instance
                && BulletinDialogFragment.getCurrentInstance() != null) {
            // Dismiss the dialog fragment using the existing dismiss on click close
            BulletinDialogFragment.getCurrentInstance().onClickSenderClose();
        }

        AnalyticsEvents.trackInactive();
    }

    /**
     * Clears only when the id matches, so a finished older request cannot wipe a newer pending id.
     */
    public void clearPendingId(long requestId) {
        if (pendingId == requestId) {
            pendingId = 0;
        }
    }

    /**
     * After a clear the stored id is 0, so isPendingId(0) then returns true.
     */
    public boolean isPendingId(long requestId) {
        return pendingId == requestId;
    }

    public void setForegroundListener(ForegroundListener foregroundListener) {
        this.foregroundListener = foregroundListener;
    }
}
