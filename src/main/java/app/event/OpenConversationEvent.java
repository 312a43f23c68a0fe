package app.event;

/**
 * Asks the inbox to open the conversation with the given local id.
 */
public class OpenConversationEvent {
    private final long conversationId;

    public OpenConversationEvent(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getConversationId() {
        return conversationId;
    }
}
