/*
 * Loads one page of older messages for a single conversation, identified by its remote id. doWork
 * reads the stored record and asks canFetch whether to proceed. It then fetches a page anchored at
 * the earliest synchronized remote message id and saves it with the EARLIER_MESSAGES direction.
 * EarlierMessagesFetch requires a pending record, reports results as EarlierMessagesFetchedEvent
 * and queues no retry.
 */
package app.sync;

import com.prividor.android.api.ConversationEnvelope;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;

import app.cache.query.ConversationStore;
import app.core.AppLogger;
import app.model.EarlierMessagesFetchedEvent;
import app.model2.ConversationInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EarlierMessagesSync extends SyncTask {
   protected final long conversationId;
   protected final int limit;

   public EarlierMessagesSync(SyncManager syncManager, AtomicBoolean stopFlag, long conversationId) {
      super(syncManager, stopFlag);
      this.conversationId = conversationId;
      // Read once at construction from the reload page size.
      this.limit = syncManager.getReloadPageSize();
   }

   @Override
   protected void doWork() throws ApiException {
      ConversationInfo conversation = this.database().getConversationRecordByRemote(this.conversationId);
      if (this.canFetch(conversation)) {
         // Read before the network call. It is both the anchor of the request and the value the
         // check below compares against.
         long firstMessageId = conversation.getEarliestSynchronizedRemoteMessageId();
         ConversationEnvelope conversationEnvelope = this.fetchPage(conversation);
         // Drop the page if the conversation changed while it was being fetched.
         if (firstMessageId != this.database().getConversationRecordByRemote(this.conversationId).getEarliestSynchronizedRemoteMessageId()) {
            return;
         }

         this.database().saveConversation(conversationEnvelope.getConversation(), ConversationStore.FetchDirection.EARLIER_MESSAGES);
         AppLogger.logInfo(this.getTaskName(), "conversation %s synchronized", this.conversationId);
      }

   }

   protected abstract ConversationEnvelope fetchPage(ConversationInfo conversation) throws ApiException;

   public abstract boolean canFetch(ConversationInfo conversation);

   protected int getLimit() {
      return this.limit;
   }

   public static class EarlierMessagesFetch extends EarlierMessagesSync {
      public EarlierMessagesFetch(SyncManager syncManager, AtomicBoolean stopFlag, long conversationId) {
         super(syncManager, stopFlag, conversationId);
      }

      @Override
      public boolean canFetch(ConversationInfo conversation) {
         // A missing record, or one not marked pending, makes doWork end without a request or a
         // save.
         return conversation != null && conversation.isSyncPending();
      }

      @Override
      protected ConversationEnvelope fetchPage(ConversationInfo conversation) throws ApiException {
         // Asks for up to getLimit() messages preceding the earliest message already synchronized.
         return this.api().fetchEarlierMessages(this.conversationId, this.getLimit(), conversation.getEarliestSynchronizedRemoteMessageId());
      }

      @Override
      protected Object successResult() {
         return new EarlierMessagesFetchedEvent();
      }

      @Override
      protected Object errorResult(PrividorException e) {
         return new EarlierMessagesFetchedEvent(e);
      }

      /**
       * Left empty, so this task queues nothing again after a failure.
       */
      @Override
      protected void scheduleRetry() {
      }
   }
}
