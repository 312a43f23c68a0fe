/*
 * Pages conversations from the server into the local store. doWork calls syncPage. syncPage
 * fetches a page through the subclass, saves it, lets applyEnvelope update cursors or favorite
 * ids, and reports whether the page came back full. onFollowUp then decides what to queue next.
 * RecentSync queues OlderSync to walk back through history and NewerSync to poll forward.
 * RecentSync and NewerSync can each queue one FavoriteSync through the shared scheduled flag.
 * Cursors are written through SyncManager.StateEditor and read back through syncState().
 */
package app.sync;

import com.prividor.android.api.Conversation;
import com.prividor.android.api.ConversationsEnvelope;
import com.prividor.android.api.Meta;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;

import app.cache.query.ConversationStore;
import app.core.AppLogger;
import app.errors.ConversationSyncResult;
import app.model.ConversationSyncedEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConversationSync extends SyncTask {
   /**
    * Tasks that share this flag also share the FavoriteSync trigger. scheduleNext clears it
    * atomically, so only the first caller that sees it set queues the follow-up.
    */
   protected final AtomicBoolean scheduled;
   /**
    * Number of conversations asked for per request. A page of exactly this size is taken to mean
    * that more remain.
    */
   private final int batchSize;
   /**
    * Passed as the last argument of the fetch calls. The two-argument constructor takes it from
    * the message page size, and NewerSync takes it from the reload page size.
    */
   private final int pageSize;

   public ConversationSync(SyncManager syncManager, AtomicBoolean stopFlag, AtomicBoolean scheduledFlag) {
      this(syncManager, stopFlag, scheduledFlag, syncManager.getConversationPageSize(), syncManager.getMessagePageSize());
   }

   public ConversationSync(SyncManager syncManager, AtomicBoolean stopFlag, AtomicBoolean scheduledFlag, int batchSize, int pageSize) {
      super(syncManager, stopFlag);
      // A null flag is replaced by a private flag that starts false. Unless something later sets
      // it, scheduleNext on this task queues nothing.
      if (scheduledFlag == null) {
         scheduledFlag = new AtomicBoolean(false);
      }

      this.scheduled = scheduledFlag;
      this.batchSize = batchSize;
      this.pageSize = pageSize;
   }

   @Override
   protected Object errorResult(PrividorException e) {
      return new ConversationSyncResult(e);
   }

   @Override
   protected void doWork() throws ApiException {
      // The follow-up is queued before the success result is posted, and only when syncPage
      // returns without throwing.
      this.onFollowUp(this.syncPage());
      this.postSuccessResult();
   }

   protected abstract void applyEnvelope(ConversationsEnvelope conversations);

   protected int getBatchSize() {
      return this.batchSize;
   }

   protected abstract ConversationStore.FetchDirection getMode();

   public int getPageSize() {
      return this.pageSize;
   }

   protected abstract void onFollowUp(boolean moreAvailable);

   protected void scheduleNext() {
      // Because of the && short-circuit, the flag is only consumed when isStopRequested() reports
      // true. When it does, getAndSet(false) lets exactly one task clear it and queue FavoriteSync
      // with no delay.
      if (this.isStopRequested() && this.scheduled.getAndSet(false)) {
         this.syncManager.scheduleAfter(new ConversationSync.FavoriteSync(this.syncManager), SyncManager.noDelayMs, TimeUnit.MILLISECONDS);
      }

   }

   protected abstract ConversationsEnvelope fetchConversations() throws ApiException;

   @Override
   protected Object successResult() {
      return new ConversationSyncResult();
   }

   /**
    * Example with a batch size of 50: 50 conversations returned gives true, so another page is
    * requested; 49 gives false. The save runs before applyEnvelope, so cursors only advance after
    * the rows are stored.
    */
   protected boolean syncPage() throws ApiException {
      ConversationsEnvelope conversations = this.fetchConversations();
      this.database().saveConversations(conversations.getConversations(), this.getMode());
      this.applyEnvelope(conversations);
      AppLogger.logInfo(this.getTaskName(), "%s conversations updated", conversations.getConversations().size());
      return conversations.getConversations().size() == this.getBatchSize();
   }

   public static class FavoriteSync extends ConversationSync {
      /**
       * Two days in milliseconds. Locally stored favorites older than this are not pushed.
       */
      private static final long maxAgeMillis;
      /**
       * Static, so the timestamp read and the push-or-fetch choice are serialized across every
       * FavoriteSync instance.
       */
      private static final Object LOCK;
      /**
       * Timestamp seen during fetchConversations. applyEnvelope compares it against the current
       * stored value.
       */
      private long lastSyncTime;

      static {
         maxAgeMillis = TimeUnit.DAYS.toMillis(2);
         LOCK = new Object();
      }

      public FavoriteSync(SyncManager syncManager) {
         super(syncManager, (AtomicBoolean)null, (AtomicBoolean)null);
      }

      @Override
      protected void applyEnvelope(ConversationsEnvelope conversations) {
         // The returned ids are stored only if the local favorites timestamp is unchanged since
         // the fetch. Example: fetch recorded 1000 and the store still reads 1000, so the list is
         // written. If a local change moved the timestamp to 2000, the server list is dropped.
         if (this.lastSyncTime == this.database().getFavoriteRemoteConversationIdTimestamp()) {
            List conversations2 = conversations.getConversations();
            long[] ids = new long[conversations2.size()];

            for(int i = 0; i < ids.length; ++i) {
               ids[i] = ((Conversation)conversations2.get(i)).getId();
            }

            this.database().setFavoriteRemoteConversationIds(0L, ids);
         }

      }

      @Override
      protected ConversationStore.FetchDirection getMode() {
         return ConversationStore.FetchDirection.UPDATE;
      }

      /**
       * Left empty, so a FavoriteSync never requests further pages or reschedules itself.
       */
      @Override
      protected void onFollowUp(boolean moreAvailable) {
      }

      // Pushes the locally stored favorites while they are recent enough, otherwise fetches them from the server.
      @Override
      protected ConversationsEnvelope fetchConversations() throws ApiException {
         synchronized(LOCK) {
            this.lastSyncTime = this.database().getFavoriteRemoteConversationIdTimestamp();
            // Example: a timestamp from one day ago sends the stored ids with
            // setFavoriteConversations. A timestamp of 0, or one from three days ago, falls back
            // to fetchFavoriteConversations.
            return this.lastSyncTime > 0L && this.lastSyncTime > System.currentTimeMillis() - maxAgeMillis ? this.api().setFavoriteConversations(this.database().getFavoriteRemoteConversationIds()) : this.api().fetchFavoriteConversations();
         }
      }
   }

   public static class NewerSync extends ConversationSync {
      public NewerSync(SyncManager syncManager) {
         this(syncManager, (AtomicBoolean)null, (AtomicBoolean)null);
      }

      public NewerSync(SyncManager syncManager, AtomicBoolean stopFlag, AtomicBoolean scheduledFlag) {
         super(syncManager, stopFlag, scheduledFlag, syncManager.getConversationPageSize(), syncManager.getReloadPageSize());
      }

      @Override
      protected void applyEnvelope(ConversationsEnvelope conversations) {
         Meta meta = conversations.getMeta();
         // The newest cursor only moves forward when the server supplies one; otherwise the stored
         // cursor is kept for the next poll.
         if (meta != null && meta.getNewestCursor() != null) {
            SyncManager.StateEditor editor = this.syncManager.newStateEditor();
            editor.setNewestConversationCursor(meta.getNewestCursor());
            editor.commit();
         }

      }

      @Override
      protected ConversationStore.FetchDirection getMode() {
         return ConversationStore.FetchDirection.NEWER;
      }

      @Override
      protected void onFollowUp(boolean moreAvailable) {
         if (moreAvailable) {
            this.syncManager.scheduleNow(this);
         } else {
            if (this.isStopRequested()) {
               this.syncManager.scheduleAfter(this, SyncManager.pollIntervalMs, TimeUnit.MILLISECONDS);
            }

            this.scheduleNext();
         }

      }

      @Override
      protected ConversationsEnvelope fetchConversations() throws ApiException {
         SyncState state = this.syncState();
         // Both cursors are sent, so the server can bound the request by the newest cursor already
         // known.
         return this.api().fetchLaterConversations(this.getBatchSize(), state.getNewestConversationCursor(), state.getOldestConversationCursor(), this.getPageSize());
      }

      /**
       * Conversations are saved one at a time so only rows reported with a positive local id are
       * counted and announced. The ConversationSyncedEvent carries that local id.
       */
      @Override
      protected boolean syncPage() throws ApiException {
         ConversationsEnvelope conversations = this.fetchConversations();
         List<Conversation> list1 = conversations.getConversations();
         ArrayList<Long> updatedIds = new ArrayList<>(list1.size());
         Iterator<Conversation>  it = list1.iterator();

         while(it.hasNext()) {
            Conversation conversation = it.next();
            long id = this.database().saveConversation(conversation);
            if (id > 0L) {
               // Remote ids are collected only to count the updates. The posted event carries the
               // local id returned by the store.
               updatedIds.add(conversation.getId());
               this.app().getEventBus().post(new ConversationSyncedEvent(id));
            }
         }

         this.applyEnvelope(conversations);

         if (!updatedIds.isEmpty()) {
            AppLogger.logInfo(this.getTaskName(), "%s conversations updated", updatedIds.size());
         }

         // Fullness is judged on the fetched count, not the saved count. With a batch of 50,
         // fetching 50 but saving 3 still triggers another page.
         return conversations.getConversations().size() == this.getBatchSize();
      }
   }

   public static class OlderSync extends ConversationSync {
      public OlderSync(SyncManager syncManager, AtomicBoolean stopFlag) {
         super(syncManager, stopFlag, (AtomicBoolean)null, syncManager.getConversationPageSize(), syncManager.getMessagePageSize());
      }

      @Override
      protected void applyEnvelope(ConversationsEnvelope conversations) {
         SyncManager.StateEditor editor = this.syncManager.newStateEditor();
         Meta meta = conversations.getMeta();
         // A full page means earlier conversations may still exist remotely; a short page records
         // that none remain.
         editor.setCouldEarlierConversationsExistRemotely(conversations.getConversations().size() == this.getBatchSize());
         if (meta != null && meta.getOldestCursor() != null) {
            editor.setOldestConversationCursor(meta.getOldestCursor());
         }

         editor.commit();
      }

      @Override
      protected ConversationStore.FetchDirection getMode() {
         return ConversationStore.FetchDirection.OLDER;
      }

      @Override
      protected void onFollowUp(boolean moreAvailable) {
         // Only a full page queues this task again, so OlderSync keeps walking back immediately
         // and stops after the first short page, with no polling.
         if (moreAvailable) {
            this.syncManager.scheduleNow(this);
         }

      }

      @Override
      protected ConversationsEnvelope fetchConversations() throws ApiException {
         SyncState state = this.syncState();
         // Paging starts from the stored oldest cursor and continues backwards.
         return this.api().fetchEarlierConversations(this.getBatchSize(), state.getOldestConversationCursor(), this.getPageSize());
      }
   }

   public static class RecentSync extends ConversationSync {
      public RecentSync(SyncManager syncManager) {
         this(syncManager, (AtomicBoolean)null, (AtomicBoolean)null);
      }

      public RecentSync(SyncManager syncManager, AtomicBoolean stopFlag, AtomicBoolean scheduledFlag) {
         // Uses the default sizes: the conversation page size as the batch and the message page
         // size as the page size.
         super(syncManager, stopFlag, scheduledFlag);
      }

      @Override
      protected void applyEnvelope(ConversationsEnvelope conversations) {
         SyncManager.StateEditor editor = this.syncManager.newStateEditor();
         Meta newer = conversations.getMeta();
         editor.setCouldEarlierConversationsExistRemotely(conversations.getConversations().size() == this.getBatchSize());
         if (newer != null) {
            // Unlike NewerSync and OlderSync, both cursors are copied exactly as given, so a null
            // cursor in the meta is written as null.
            editor.setOldestConversationCursor(newer.getOldestCursor());
            editor.setNewestConversationCursor(newer.getNewestCursor());
         }

         editor.commit();
      }

      @Override
      protected ConversationStore.FetchDirection getMode() {
         return ConversationStore.FetchDirection.RECENT;
      }

      @Override
      protected void onFollowUp(boolean moreAvailable) {
         if (moreAvailable) {
            // The OlderSync shares this task's stop flag and gets its own scheduled flag.
            this.syncManager.scheduleNow(new ConversationSync.OlderSync(this.syncManager, this.stopFlag));
         }

         if (this.isStopRequested()) {
            // The NewerSync gets a fresh scheduled flag, so its own scheduleNext never queues
            // FavoriteSync. That trigger stays with this task's flag.
            this.syncManager.scheduleAfter(new ConversationSync.NewerSync(this.syncManager, this.stopFlag, (AtomicBoolean)null), SyncManager.pollIntervalMs, TimeUnit.MILLISECONDS);
         }

         this.scheduleNext();
      }

      @Override
      protected ConversationsEnvelope fetchConversations() throws ApiException {
         return this.api().fetchRecentConversations(this.getBatchSize(), this.getPageSize());
      }
   }
}
