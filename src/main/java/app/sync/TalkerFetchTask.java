/*
 * Fetches pages of contacts from the API, converts each to a Contact, saves them, records sync
 * progress through a StateEditor and then decides whether to queue another page. doWork fixes that
 * order, and subclasses supply the request, the state update and the follow-up scheduling. A page
 * counts as full, meaning more may follow, when its size equals the talker page size. The earlier
 * and later tasks page backwards and forwards from stored timestamps, the recent task seeds both,
 * and the directory task walks numbered pages.
 */
package app.sync;

import app.core.AppLogger;
import app.errors.TalkerSyncResult;
import app.model2.Contact;
import app.status.DirectoryPageResult;
import app.core.util.Preconditions;
import com.prividor.android.api.Talker;
import com.prividor.android.api.TalkersEnvelope;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TalkerFetchTask extends SyncTask {
    /**
     * Read from the manager when the task is built, so a later change there does not affect this
     * task.
     */
    private final int pageSize;

    public TalkerFetchTask(SyncManager syncManager, AtomicBoolean stopFlag) {
        super(syncManager, stopFlag);
        this.pageSize = syncManager.getTalkerPageSize();
    }

    protected static long earliestTimestamp(List<Contact> list) {
        Preconditions.checkNotNull(list);
        Preconditions.checkArgument(!list.isEmpty(), "No contacts provided");
        // Rank of the first contact in SORT_ORDER; callers pass only non-empty lists, since an
        // empty one fails the check above.
        return Collections.min(list, Contact.SORT_ORDER).getRank();
    }

    protected static long latestTimestamp(List<Contact> list) {
        Preconditions.checkNotNull(list);
        Preconditions.checkArgument(!list.isEmpty(), "No contacts provided");
        return Collections.max(list, Contact.SORT_ORDER).getRank();
    }

    protected void saveTalkers(List<Contact> list) {
        database().saveContacts(list);
    }

    @Override
    protected Object successResult() {
        return new TalkerSyncResult();
    }

    @Override
    protected void doWork() throws ApiException {
        TalkersEnvelope envelope = fetchTalkers();
        ArrayList<Contact> arrayList = new ArrayList<>(envelope.getTalkers().size());
        for (Talker fromTalker : envelope.getTalkers()) {
            arrayList.add(Contact.fromTalker(fromTalker));
        }
        saveTalkers(arrayList);
        updateSyncState(arrayList);
        // Example: with page size 100, a page of 100 contacts reports more available, while a page
        // of 40 reports none.
        onMoreAvailable(arrayList.size() == getPageSize());
        AppLogger.logInfo(getClass().getSimpleName(), "%s contacts fetched", Integer.valueOf(arrayList.size()));
    }

    protected int getPageSize() {
        return this.pageSize;
    }

    @Override
    protected Object errorResult(PrividorException prividorException) {
        return new TalkerSyncResult(prividorException);
    }

    protected abstract void onMoreAvailable(boolean hasMore);

    protected abstract void updateSyncState(List<Contact> list);

    protected abstract TalkersEnvelope fetchTalkers() throws ApiException;

    public static class EarlierFetchTask extends TalkerFetchTask {
        public EarlierFetchTask(SyncManager syncManager, AtomicBoolean stopFlag) {
            super(syncManager, stopFlag);
        }

        @Override
        protected void onMoreAvailable(boolean hasMore) {
            if (hasMore) {
                // Requeues the same instance; its next fetch reads the earliest timestamp just
                // committed, so it goes further back.
                this.syncManager.scheduleNow(this);
            }
        }

        @Override
        protected void updateSyncState(List<Contact> list) {
            SyncManager.StateEditor newStateEditor = this.syncManager.newStateEditor();
            // A short page marks earlier talkers as used up; on an empty page the stored timestamp
            // stays unchanged.
            newStateEditor.setCouldEarlierTalkersExistRemotely(list.size() == getPageSize());
            if (!list.isEmpty()) {
                newStateEditor.setEarliestTalkerSyncTimestamp(TalkerFetchTask.earliestTimestamp(list));
            }
            newStateEditor.commit();
        }

        @Override
        protected TalkersEnvelope fetchTalkers() throws ApiException {
            return api().fetchEarlierTalkers(getPageSize(), syncState().getEarliestTalkerSync());
        }
    }

    public static class LaterFetchTask extends TalkerFetchTask {
        public LaterFetchTask(SyncManager syncManager, AtomicBoolean stopFlag) {
            super(syncManager, stopFlag);
        }

        @Override
        protected void onMoreAvailable(boolean hasMore) {
            if (hasMore) {
                this.syncManager.scheduleNow(this);
            } else if (isStopRequested()) {
                this.syncManager.scheduleAfter(this, SyncManager.pollIntervalMs, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        protected void updateSyncState(List<Contact> list) {
            if (!list.isEmpty()) {
                SyncManager.StateEditor newStateEditor = this.syncManager.newStateEditor();
                newStateEditor.setLatestTalkerSyncTimestamp(TalkerFetchTask.latestTimestamp(list));
                newStateEditor.commit();
            }
        }

        @Override
        protected TalkersEnvelope fetchTalkers() throws ApiException {
            return api().fetchLaterTalkers(getPageSize(), syncState().getLatestTalkerSync());
        }
    }

    public static class RecentFetchTask extends TalkerFetchTask {
        public RecentFetchTask(SyncManager syncManager, AtomicBoolean stopFlag) {
            super(syncManager, stopFlag);
        }

        @Override
        protected void onMoreAvailable(boolean hasMore) {
            if (hasMore) {
                // A full first page hands backward paging to a new EarlierFetchTask; separately, a
                // LaterFetchTask polls for new talkers when the flag is true.
                this.syncManager.scheduleNow(new EarlierFetchTask(this.syncManager, this.stopFlag));
            }
            if (isStopRequested()) {
                this.syncManager.scheduleAfter(new LaterFetchTask(this.syncManager, this.stopFlag), SyncManager.pollIntervalMs, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        protected void updateSyncState(List<Contact> list) {
            SyncManager.StateEditor newStateEditor = this.syncManager.newStateEditor();
            newStateEditor.setCouldEarlierTalkersExistRemotely(list.size() == getPageSize());
            if (!list.isEmpty()) {
                newStateEditor.setEarliestTalkerSyncTimestamp(TalkerFetchTask.earliestTimestamp(list));
                // Both bounds come from the same page, so backward and forward paging start from
                // its oldest and newest rank.
                newStateEditor.setLatestTalkerSyncTimestamp(TalkerFetchTask.latestTimestamp(list));
            }
            newStateEditor.commit();
        }

        @Override
        protected TalkersEnvelope fetchTalkers() throws ApiException {
            return api().fetchRecentTalkers(getPageSize());
        }
    }

    public static class DirectoryFetchTask extends TalkerFetchTask {
        private int page = 1;
        private int offset = 0;
        private int total = 0;
        /**
         * Computed once, when the task is built; every contact this instance saves gets this same
         * timestamp.
         */
        private long sinceTimestamp = database().getLatestConversationId() + 1L;
        private boolean exhausted = false;

        public DirectoryFetchTask(SyncManager syncManager) {
            // No flag, so stopSync never skips it and a failure never schedules a retry.
            super(syncManager, null);
        }

        @Override
        protected void saveTalkers(List<Contact> list) {
            for (Contact next : list) {
                next.setTimestamp(sinceTimestamp);
                // Positions run on across pages: after two pages of 100, the next contact gets
                // position 200.
                next.setPosition(offset);
                offset++;
            }
            super.saveTalkers(list);
        }

        @Override
        protected void updateSyncState(List<Contact> list) {
            if (!list.isEmpty()) {
                // Only non-empty pages advance the page number.
                this.page++;
            }
        }

        @Override
        protected Object successResult() {
            // Index of the last saved contact, or -1 if none, paired with the total the server
            // reported.
            return new DirectoryPageResult(offset - 1, total);
        }

        @Override
        public void doWork() throws ApiException {
            // After a short page this instance fetches nothing more, though a success result is
            // still posted.
            if (!exhausted) {
                super.doWork();
            }
        }

        @Override
        protected TalkersEnvelope fetchTalkers() throws ApiException {
            TalkersEnvelope fetchDirectoryTalkers = api().fetchDirectoryTalkers(page, getPageSize());
            total = fetchDirectoryTalkers.getMeta().getTotal();
            return fetchDirectoryTalkers;
        }

        @Override
        protected void onMoreAvailable(boolean hasMore) {
            // No follow-up is queued here; a short page only marks the instance as finished.
            if (!hasMore) {
                this.exhausted = true;
            }
        }
    }
}
