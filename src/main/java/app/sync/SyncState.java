/*
 * Immutable snapshot of sync progress for talkers and conversations. It holds whether earlier
 * items may still exist remotely, the talker sync timestamps, the conversation paging cursors and
 * the latest conversation sync time. ConversationSync and EditedMessagesSync read it through
 * syncState(), and the sync tasks write the matching values through SyncManager.StateEditor.
 */
package app.sync;

public class SyncState {
   /**
    * Set from whether the last backward conversation page came back full.
    */
   private final boolean couldEarlierConversationsExist;
   private final boolean couldEarlierTalkersExist;
   private final long earliestTalkerSync;
   private final long latestTalkerSync;
   /**
    * Null until the server has supplied a cursor for that end of the conversation list.
    */
   private final String oldestConversationCursor;
   private final String newestConversationCursor;
   private final long latestConversationSync;

   public SyncState(boolean couldEarlierTalkersExist, long earliestTalkerSync, long latestTalkerSync, boolean couldEarlierConversationsExist, String oldestConversationCursor, String newestConversationCursor, long latestConversationSync) {
      this.couldEarlierTalkersExist = couldEarlierTalkersExist;
      this.earliestTalkerSync = earliestTalkerSync;
      this.latestTalkerSync = latestTalkerSync;
      this.couldEarlierConversationsExist = couldEarlierConversationsExist;
      this.oldestConversationCursor = oldestConversationCursor;
      this.newestConversationCursor = newestConversationCursor;
      this.latestConversationSync = latestConversationSync;
   }

   public boolean getCouldEarlierConversationsExist() {
      return this.couldEarlierConversationsExist;
   }

   public boolean getCouldEarlierTalkersExist() {
      return this.couldEarlierTalkersExist;
   }

   public long getEarliestTalkerSync() {
      return this.earliestTalkerSync;
   }

   public long getLatestConversationSync() {
      return this.latestConversationSync;
   }

   public long getLatestTalkerSync() {
      return this.latestTalkerSync;
   }

   @Override
   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && SyncState.class == o.getClass()) {
         SyncState syncState1 = (SyncState)o;
         if(this.couldEarlierConversationsExist != syncState1.couldEarlierConversationsExist) {
            return false;
         } else if(this.couldEarlierTalkersExist != syncState1.couldEarlierTalkersExist) {
            return false;
         } else if(this.earliestTalkerSync != syncState1.earliestTalkerSync) {
            return false;
         } else if(this.latestTalkerSync != syncState1.latestTalkerSync) {
            return false;
         } else {
            if(this.newestConversationCursor != null) {
               if(!this.newestConversationCursor.equals(syncState1.newestConversationCursor)) {
                  return false;
               }
            } else if(syncState1.newestConversationCursor != null) {
               return false;
            }

            if(this.oldestConversationCursor != null) {
               if(!this.oldestConversationCursor.equals(syncState1.oldestConversationCursor)) {
                  return false;
               }
            } else if(syncState1.oldestConversationCursor != null) {
               return false;
            }

            return true;
         }
      } else {
         return false;
      }
   }

   public String getNewestConversationCursor() {
      return this.newestConversationCursor;
   }

   public String getOldestConversationCursor() {
      return this.oldestConversationCursor;
   }

   /**
    * True only when both paging cursors are known.
    */
   public boolean hasCursors() {
      return this.getNewestConversationCursor() != null && this.getOldestConversationCursor() != null;
   }

   @Override
   public int hashCode() {
      int result = this.couldEarlierTalkersExist?1:0;
      // Folds each 64-bit timestamp into 32 bits by XOR-ing its high half onto its low half.
      int result1 = 31 * result + (int)(this.earliestTalkerSync ^ this.earliestTalkerSync >>> 32);
      result1 = 31 * result1 + (int)(this.latestTalkerSync ^ this.latestTalkerSync >>> 32);
      result1 = 31 * result1 + (this.couldEarlierConversationsExist?1:0);
      result1 = 31 * result1 + (this.oldestConversationCursor != null?this.oldestConversationCursor.hashCode():0);
      result1 = 31 * result1 + (this.newestConversationCursor != null?this.newestConversationCursor.hashCode():0);
      return result1;
   }

   public boolean canLoadEarlierConversations() {
      // Example: with no oldest cursor and earlier conversations possibly remaining, this is
      // false. With either a cursor or a recorded end of history, it is true.
      return this.oldestConversationCursor != null || !this.couldEarlierConversationsExist;
   }

   public boolean canLoadEarlierTalkers() {
      // Example: earliestTalkerSync 0 with earlier talkers possibly remaining gives false; any
      // positive timestamp gives true.
      return this.earliestTalkerSync > 0L || !this.couldEarlierTalkersExist;
   }

   @Override
   public String toString() {
      return "SyncState{_couldEarlierTalkersExistRemotely=" + this.couldEarlierTalkersExist + ", _earliestTalkerSyncTimestamp=" + this.earliestTalkerSync + ", _latestTalkerSyncTimestamp=" + this.latestTalkerSync + ", _couldEarlierConversationsExistRemotely=" + this.couldEarlierConversationsExist + ", _oldestConversationCursor=\'" + this.oldestConversationCursor + '\'' + ", _newestConversationCursor=\'" + this.newestConversationCursor + '\'' + '}';
   }
}
