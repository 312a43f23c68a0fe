/*
 * Base for scheduled sync jobs: execute checks an optional shared flag and account verification,
 * runs the subclass's doWork, then posts the subclass's success or error object on the event bus.
 * The flag is the AtomicBoolean the manager hands out; a null flag means the task ignores it
 * entirely. Helpers give subclasses the account, API client, account data and current sync state.
 */
package app.sync;

import app.cache.query.ConversationStore;
import app.core.AccountManager;
import app.core.AppLogger;
import app.tasks.BaseTask;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SyncTask extends BaseTask {

  private static final String logTag2 = SyncTask.class.getSimpleName();
  protected final SyncManager syncManager;
  protected final AtomicBoolean stopFlag;

  public SyncTask(SyncManager syncManager, AtomicBoolean stopFlag) {
    this.syncManager = syncManager;
    this.stopFlag = stopFlag;
  }

  private boolean shouldSkipRun() {
    boolean skipRun = false;
    // Skips only when a flag was given and it is false; with no flag the task always runs.
    if (hasStopFlag() && !stopFlag.get()) {
      skipRun = true;
    }
    return skipRun;
  }

  protected void reportError(PrividorException prividorException) {
    Object result = errorResult(prividorException);
    // Nothing is posted when the subclass returns null or the account is no longer verified.
    if ((result != null) && app().isVerified()) {
      app().getEventBus().post(result);
    }
  }

  @Override
  public void execute() {
    if (!shouldSkipRun() && !app().isNotVerified()) {
      try {
        doWork();
        postSuccessResult();

      } catch (Exception e) {
        AppLogger.logError(logTag2, "Error performing " + getTaskName(), e);
        // Retries after retryDelayMs only when a flag exists and is still true; the error is
        // reported either way.
        if (isStopRequested()) {
          scheduleRetry();
        }
        reportError(PrividorException.wrap(e));
      }
    }
  }

  protected abstract void doWork() throws ApiException;

  protected AccountManager app() {
    return AccountManager.getInstance();
  }

  protected PrividorClient api() {
    return app().getApiClient();
  }

  protected ConversationStore database() {
    return app().requireAccountData();
  }

  protected SyncState syncState() {
    return syncManager.getSyncState();
  }

  protected void scheduleRetry() {
    // Requeues this same instance, so any fields it holds carry over to the retry.
    syncManager
        .scheduleAfter(this, SyncManager.retryDelayMs, TimeUnit.MILLISECONDS);
  }

  protected void postSuccessResult() {
    Object obj = successResult();
    if ((obj != null) && app().isVerified()) {
      app().getEventBus().post(obj);
    }
  }

  protected boolean isStopRequested() {
    return hasStopFlag() && stopFlag.get();
  }

  protected abstract Object successResult();

  protected abstract Object errorResult(PrividorException prividorException);

  public boolean hasStopFlag() {
    return (stopFlag != null);
  }
}
