package app.model;

public class MessageEditedEvent {
    long conversationId;
    long messageId;

    public long getConversationId() {
        return this.conversationId;
    }

    public long getMessageId() {
        return this.messageId;
    }

    /**
     * Arguments come in messageId, conversationId order, the reverse of the field declarations.
     */
    public MessageEditedEvent(long messageId, long conversationId) {
        this.messageId = messageId;
        this.conversationId = conversationId;
    }
}
