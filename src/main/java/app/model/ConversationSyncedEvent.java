package app.model;

/**
 * Count has no setter, so it keeps its constructor value.
 */
public class ConversationSyncedEvent {
    private long count;

    public long getCount() {
        return this.count;
    }

    public ConversationSyncedEvent(long count) {
        this.count = count;
    }
}
