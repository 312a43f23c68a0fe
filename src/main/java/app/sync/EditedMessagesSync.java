/*
 * Polls the server for messages edited since a stored time and rewrites the matching local
 * records. doWork is serialized on the class. It builds a GET request from buildRequestPath and
 * passes the response list to applyMessages. applyMessages queues the next run after the
 * conversation sync interval, records the edit sync time, then updates each message already stored
 * locally and posts MessageEditedEvent for it. A run that gets a response or an I/O error queues
 * its own successor.
 */
package app.sync;

import android.net.Uri;
import android.util.Log;

import com.prividor.android.api.HttpRequestBuilder;
import com.prividor.android.api.Message;
import com.prividor.android.api.MessagesEnvelope;
import com.prividor.android.exceptions.PrividorException;

import app.core.AccountManager;
import app.errors.EditedMessagesSyncResult;
import app.model.MessageEditedEvent;
import app.model2.MessageInfo;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EditedMessagesSync extends SyncTask {
   private final String tag;

   public EditedMessagesSync(SyncManager syncManager, AtomicBoolean stopFlag) {
      super(syncManager, stopFlag);
      this.tag = EditedMessagesSync.class.getSimpleName();
   }

   private void applyMessages(List<Message> messages) {
      // Queued first, so the next poll is set up even when the list is null or empty.
      this.syncManager.scheduleAfter(new EditedMessagesSync(this.syncManager, this.stopFlag), SyncManager.conversationSyncIntervalMs, TimeUnit.MILLISECONDS);
      Log.d(this.tag, "Response MessagesEnvelope length : " + (messages != null ? messages.size() : 0));
      // The sync time is recorded before the list is examined, so a null or empty response still
      // counts as a completed sync.
      this.markSynced();
      if (messages != null) {
         if (messages.size() == 0) {
            return;
         }

         Iterator it = messages.iterator();

         while(it.hasNext()) {
            Message message = (Message)it.next();
            AccountManager accountManager = AccountManager.getInstance();
            // Lookup uses the remote message id. Edits to messages with no local record are
            // skipped.
            MessageInfo messageInfo = accountManager.requireAccountData().getMessageRecordByMessageId(message.getId().longValue());
            if (messageInfo != null) {
               // Keeps the stored conversation id, contact id and local id, and takes everything
               // else from the edited server message.
               MessageInfo updateMessageInfo = MessageInfo.fromMessage(message, messageInfo.getConversationId(), messageInfo.getContactId(), messageInfo.getLocalId(), false);
               accountManager.requireAccountData().saveMessage(updateMessageInfo);
               accountManager.getEventBus().post(new MessageEditedEvent(message.getId().longValue(), message.getConversationId().longValue()));
            }
         }
      }

   }

   // Without a previous sync, asks for edits of the last three days.
   private String buildRequestPath() {
      long timestamp = this.syncState().getLatestConversationSync();
      if (timestamp == 0L) {
         // 259200000 ms equals 3 × 24 × 3600 × 1000.
         timestamp = System.currentTimeMillis() - 259200000L;
      }

      // The time is written as ISO-8601 text in UTC and then URI-encoded, so characters such as
      // ':' and '+' survive in the query string.
      return "/messages?edited_at=" + Uri.encode((new DateTime(timestamp)).withZone(
              DateTimeZone.UTC).toString());
   }

   private void markSynced() {
      SyncManager.StateEditor editor = this.syncManager.newStateEditor();
      editor.setLatestEditMsgSync(System.currentTimeMillis());
      editor.commit();
   }

   @Override
   protected Object successResult() {
      return new EditedMessagesSyncResult();
   }

   @Override
   protected void doWork() {
      // The class lock lets only one instance run a request at a time, across all instances.
      synchronized(EditedMessagesSync.class) {
         // With no API client or request builder, the run does nothing and queues no successor.
         if (this.api() != null && this.api().getBasicRequestBuilder() != null) {
            HttpRequestBuilder builder = this.api().getBasicRequestBuilder().method("GET").url(this.buildRequestPath());
            Log.d(this.tag, "Request Path: " + this.buildRequestPath());

            try {
               // Only IOException is handled below. Runtime exceptions from send or applyMessages
               // leave doWork without queueing a successor.
               MessagesEnvelope resp = builder.send(MessagesEnvelope.class);
               Log.d(this.tag, "Response MessagesEnvelope : " + resp);
               resp.isSuccessful();
               this.applyMessages(resp.getMessages());
            } catch (IOException e) {
               // On an I/O error applyMessages is not reached, so this run queues its successor here
               // and records no sync time.
               Log.d(this.tag, "Error SyncEditMessages : " + e);
               this.syncManager.scheduleAfter(new EditedMessagesSync(this.syncManager, this.stopFlag), SyncManager.conversationSyncIntervalMs, TimeUnit.MILLISECONDS);
            }
         }

      }
   }

   @Override
   protected Object errorResult(PrividorException ex) {
      return new EditedMessagesSyncResult(ex);
   }

}
