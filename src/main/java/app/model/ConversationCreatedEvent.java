package app.model;

public class ConversationCreatedEvent {
    private long conversationId;

    public long getConversationId() {
        return this.conversationId;
    }

    /**
     * The conversation id has no setter, so it keeps its constructor value.
     */
    public ConversationCreatedEvent(long conversationId) {
        this.conversationId = conversationId;
    }
}
