/*
 * Coordinates background synchronization for the signed-in account: it caches a SyncState read
 * from the account settings, hands out StateEditor objects whose commit writes values back and
 * reloads that cache, and queues SyncTask instances on the account's executor. startSync runs once
 * per running period, applies version migrations, then queues polling, conversation, talker and
 * edited-message tasks that share the running flag. stopSync clears and replaces that flag, so
 * tasks already queued skip their runs while a later startSync can begin afresh. runBatches pages
 * conversations synchronously on the calling thread instead.
 */
package app.sync;

import app.cache.query.ConversationStore;
import app.core.AccountManager;
import app.core.AppLogger;
import app.model2.PropertyStore;
import app.core.util.Preconditions;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.exceptions.PrividorException;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncManager {

  private static final String logTag = "i";
  public static final long noDelayMs = TimeUnit.SECONDS.toMillis(0);

  // Delay before polling again while sync is running.
  public static final long pollIntervalMs = TimeUnit.SECONDS.toMillis(30);

  // How long to wait after an error to re-run failed sync operations.
  public static final long retryDelayMs = TimeUnit.SECONDS.toMillis(30);

  public static final long conversationSyncIntervalMs = TimeUnit.MINUTES.toMillis(5);

  public static final long talkerSyncIntervalMs = TimeUnit.MINUTES.toMillis(5);

  /**
   * Guards syncState; getSyncState, resetSyncState and loadSyncState all lock on it, so a reload
   * never overlaps a read.
   */
  private final Object lock = new Object();
  /**
   * Shared with most scheduled tasks; stopSync sets it false and swaps in a fresh instance, so
   * tasks built before the stop keep a false flag and skip, while tasks built after a restart see
   * the new one.
   */
  private AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Handed to NewerSync and RecentSync; scheduleNextTasks and stopSync reset it to false.
   */
  private AtomicBoolean stopRequested = new AtomicBoolean(false);
  private SyncState syncState;

  // Maximal number of contacts requested per sync request.
  private int talkerPageSize = 100;

  /**
   * Page sizes are fixed here and read by tasks when they are built; nothing in this class changes
   * them.
   */
  private int conversationPageSize = 15;

  private int messagePageSize = 30;

  private int reloadPageSize = 90;

  public int getConversationPageSize() {
    return conversationPageSize;
  }

  public int getMessagePageSize() {
    return messagePageSize;
  }

  public int getReloadPageSize() {
    return reloadPageSize;
  }

  /**
   * Returns the current sync state, loading it from storage on first use.
   */
  public SyncState getSyncState() {
    synchronized (lock) {
      // The first call reads storage; later calls return the cached copy until a commit or reset
      // replaces it.
      if (syncState == null) {
        loadSyncState();
      }

      return syncState;
    }
  }

  public int getTalkerPageSize() {
    return talkerPageSize;
  }

  /**
   * Replaces the cached sync state with an empty one.
   */
  public void resetSyncState() {
    synchronized (lock) {
      // Only the in-memory copy changes: both could-exist flags true, timestamps zero, cursors
      // null; the stored settings stay as they were and come back on the next commit, which
      // reloads from storage.
      syncState = new SyncState(true, 0L, 0L, true, null, null, 0L);
    }
  }

  // Resets the stored conversation sync state when upgrading from an older version.
  private void migrateConversationState(int oldVersion) {
    // For a stored version below 557, clears both conversation cursors, marks older conversations
    // as possibly remote and commits at once, which also reloads the cached state.
    if (oldVersion < 557) {
      AppLogger.logInfo(
        logTag,
        "Conversation reload required. Resetting " + "Conversation Sync State");
      StateEditor editor = newStateEditor();
      editor.setCouldEarlierConversationsExistRemotely(true);
      editor.setOldestConversationCursor(null);
      editor.setNewestConversationCursor(null);
      editor.commit();
    }
  }

  // Resets the stored talker sync state when upgrading from an older version.
  private void migrateTalkerState(int oldVersion) {
    // For a stored version below 109, zeroes both talker timestamps and marks earlier talkers as
    // possibly remote, committed and reloaded at once.
    if (oldVersion < 109) {
      AppLogger.logInfo(logTag, "Talker reload required. Resetting Talker Sync State");
      StateEditor editor = newStateEditor();
      editor.setCouldEarlierTalkersExistRemotely(true);
      editor.setEarliestTalkerSyncTimestamp(0);
      editor.setLatestTalkerSyncTimestamp(0);
      editor.commit();
    }
  }

  /**
   * Loads the stored sync state from the account settings.
   */
  private void loadSyncState() {

    synchronized (lock) {
      // All sync keys are read in one query; missing booleans default to true, so a fresh account
      // assumes more history may exist remotely.
      PropertyStore store = database().getSettings().query(new String[]{
        "couldEarlierTalkersExistRemotely", "earliestTalkerSyncTimestamp",
        "latestTalkerSyncTimestamp", "couldEarlierConversationsExistRemotely", "oldestConversationCursor",
        "newestConversationCursor", "couldEarlierTalkersExistRemotely", "latestEditMsgSync"});
      syncState = new SyncState(
        store.getBooleanOrDefault("couldEarlierTalkersExistRemotely", true),
        store.getLong("earliestTalkerSyncTimestamp"),
        store.getLong("latestTalkerSyncTimestamp"),
        store.getBooleanOrDefault("couldEarlierConversationsExistRemotely", true),
        store.getString("oldestConversationCursor"),
        store.getString("newestConversationCursor"),
        store.getLong("latestEditMsgSync"));
    }
  }

  public void startDirectoryFetch() {
    // Each call builds a new directory task starting at page 1; it has no running flag, so
    // stopSync does not affect it.
    scheduleNow(new TalkerFetchTask.DirectoryFetchTask(this));
  }

  AccountManager app() {
    return AccountManager.getInstance();
  }

  ConversationStore database() {
    return app()
             .requireAccountData();
  }

  /**
   * Collects changes in its own PropertyStore; nothing reaches storage until commit, and only keys
   * that were set are written.
   */
  public class StateEditor {

    PropertyStore values = new PropertyStore();

    public StateEditor setEarliestTalkerSyncTimestamp(long cursor) {
      values.put("earliestTalkerSyncTimestamp", cursor);
      return this;
    }

    public StateEditor setCouldEarlierTalkersExistRemotely(boolean couldExist) {
      values.put("couldEarlierTalkersExistRemotely", couldExist);
      return this;
    }

    public StateEditor setLatestTalkerSyncTimestamp(long cursor) {
      values.put("latestTalkerSyncTimestamp", cursor);
      return this;
    }

    public StateEditor setCouldEarlierConversationsExistRemotely(boolean couldExist) {
      values.put("couldEarlierConversationsExistRemotely", couldExist);
      return this;
    }

    public StateEditor setOldestConversationCursor(String cursor) {
      values.put("oldestConversationCursor", cursor);
      return this;
    }

    public StateEditor setLatestEditMsgSync(long latestEditMsgSync) {
      values.put("latestEditMsgSync", latestEditMsgSync);
      return this;
    }

    public StateEditor setNewestConversationCursor(String cursor) {
      values.put("newestConversationCursor", cursor);
      return this;
    }

    /**
     * Commit changes by altering local sync state synchronously.
     */
    public void commit() {
      // Writes the collected values, then reloads the cached SyncState, so the next getSyncState
      // call sees them.
      saveState(values);
    }
  }

  public synchronized void startSync() {
    AccountManager app2 = AccountManager.getInstance();

    // Sync only starts for a verified account whose app is in the foreground; otherwise the call
    // does nothing.
    if (!app2.isVerified() || !app2.getActivityTracker().isInForeground()) {
      return;
    }

    // compareAndSet makes repeated calls while running do nothing; only the first call after
    // construction or after stopSync goes on.
    if (running.compareAndSet(false, true)) {
      int currentVersion =
        ((PrividorApplication) AccountManager.getInstance().getContext()).getVersionCode();
      // The value setAppVersion returns drives the migrations below, which run before any task is
      // queued, so the tasks read the reset state.
      int oldVersion = app().getAccountPrefs().setAppVersion(currentVersion);
      AppLogger.logDebug(logTag, "Synchronization started", new Object[]{});
      // Account for upgrades when talkers are changed
      migrateTalkerState(oldVersion);
      migrateConversationState(oldVersion);

      startPolling();
      scheduleNextTasks();
      scheduleTalkerFetches();
      startConversationSync();
    }
  }

  public synchronized void stopSync() {
    AppLogger.logDebug(logTag, "Synchronization stopped", new Object[]{});
    this.running.set(false);
    // Replacing the object, not only clearing it, leaves the old false flag with queued tasks so
    // they skip, while the next startSync compares against a fresh instance.
    this.running = new AtomicBoolean(false);
    this.stopRequested.set(false);
    this.stopRequested = new AtomicBoolean(false);
  }

  public void startBackfill() {
    scheduleNow(new ConversationSync.FavoriteSync(this));
  }

  public void startPolling() {
    scheduleNow(new RefreshSync(this, running));
  }

  public StateEditor newStateEditor() {
    return (new StateEditor());
  }

  synchronized void scheduleNextTasks() {
    // Cleared before queuing so the new conversation tasks start with it false.
    stopRequested.set(false);

    // With cursors, fetch newer conversations and also older ones if they may exist remotely;
    // without cursors, start from the recent page.
    if (getSyncState().hasCursors()) {
      scheduleNow(new ConversationSync.NewerSync(this, running, stopRequested));

      if (getSyncState().getCouldEarlierConversationsExist()) {
        scheduleNow(new ConversationSync.OlderSync(this, running));
      }

    } else {
      scheduleNow(new ConversationSync.RecentSync(this, running, stopRequested));
    }
  }

  synchronized void startConversationSync() {
    scheduleNow(new EditedMessagesSync(this, running));
  }

  synchronized void scheduleTalkerFetches() {
    // When earlier talkers can be loaded, page backwards only while more may exist remotely and
    // always page forwards; otherwise start from the recent talkers.
    if (getSyncState().canLoadEarlierTalkers()) {

      if (getSyncState().getCouldEarlierTalkersExist()) {
        scheduleNow(new TalkerFetchTask.EarlierFetchTask(this, running));
      }

      scheduleNow(new TalkerFetchTask.LaterFetchTask(this, running));

    } else {
      scheduleNow(new TalkerFetchTask.RecentFetchTask(this, running));
    }
  }

  public void scheduleDelayedSync(long millis) {
    // Passes no flags, so the task runs even after stopSync and never schedules a retry on
    // failure.
    scheduleAfter(
      new ConversationSync.NewerSync(this, null, null),
      millis,
      TimeUnit.MILLISECONDS);
  }

  public void scheduleNow(SyncTask obj) {
    // Zero delay: the task runs as soon as the executor is free.
    app().getExecutor().schedule(obj, 0, TimeUnit.NANOSECONDS);
  }

  public ScheduledFuture scheduleAfter(
    SyncTask obj, long interval, TimeUnit units) {

    return app().getExecutor().schedule(obj, interval, units);
  }

  private void saveState(PropertyStore values) {
    // Fails fast when no account data is available, before anything is written.
    Preconditions.checkNotNull(database());
    database().getSettings().putValues(values);
    loadSyncState();
  }

  public void startSyncFrom(long timestamp) {
    final EarlierMessagesSync.EarlierMessagesFetch earlierMessagesFetch =
      new EarlierMessagesSync.EarlierMessagesFetch(this, running, timestamp);
    // Runs through execute rather than schedule, with the running flag and the given timestamp.
    AccountManager.getInstance().getExecutor().execute(earlierMessagesFetch);
  }

  public void runBatches(int max) throws PrividorException {

    // Unlike the scheduled path, an unverified account raises an exception instead of being
    // skipped quietly.
    if (app().isNotVerified()) {
      throw new PrividorException("Account is unverified");
    }

    if (getSyncState().hasCursors()) {
      ConversationSync.NewerSync sync = new ConversationSync.NewerSync(this);

      // Runs on the calling thread: at most max pages, stopping early when syncPage returns false;
      // a success result is posted after every page, including the last. With max 0 nothing is
      // fetched.
      for (int ii = 0; ii < max; ii++) {
        if (!sync.syncPage()) {
          sync.postSuccessResult();
          break;
        }

        sync.postSuccessResult();
      }
    } else {
      // Without cursors only one recent page is fetched, whatever max is.
      ConversationSync.RecentSync sync = new ConversationSync.RecentSync(this);
      sync.syncPage();
      sync.postSuccessResult();
    }
  }
}
