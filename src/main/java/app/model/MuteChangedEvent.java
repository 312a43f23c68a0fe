package app.model;

/**
 * Same shape as app.errors.RequestJoinedEvent but a separate, unrelated type.
 */
public class MuteChangedEvent {
    private long conversationId;

    public long getConversationId() {
        return this.conversationId;
    }

    public MuteChangedEvent(long conversationId) {
        this.conversationId = conversationId;
    }
}
