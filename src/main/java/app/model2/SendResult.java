package app.model2;

/**
 * The local ids of the conversation and the message that a send stored.
 */
public class SendResult {
    private final long conversationId;
    private final long messageId;

    public SendResult(long conversationId, long messageId) {
        this.conversationId = conversationId;
        this.messageId = messageId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public long getMessageId() {
        return messageId;
    }
}
