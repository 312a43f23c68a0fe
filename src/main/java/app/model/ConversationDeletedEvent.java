package app.model;

public class ConversationDeletedEvent {
    private long conversationId;

    public long getConversationId() {
        return this.conversationId;
    }

    /**
     * The conversation id has no setter, so it keeps its constructor value.
     */
    public ConversationDeletedEvent(long conversationId) {
        this.conversationId = conversationId;
    }
}
