package app.model;

/**
 * The conversation id has no setter, so it keeps its constructor value.
 */
public class ConversationSyncedEvent {
    private long conversationId;

    public long getConversationId() {
        return this.conversationId;
    }

    public ConversationSyncedEvent(long conversationId) {
        this.conversationId = conversationId;
    }
}
