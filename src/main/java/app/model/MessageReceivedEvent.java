package app.model;

public class MessageReceivedEvent {
    private final long conversationId;

    public long getConversationId() {
        return this.conversationId;
    }

    /**
     * The conversation id is final, so the value never changes after construction.
     */
    public MessageReceivedEvent(long conversationId) {
        this.conversationId = conversationId;
    }
}
