package app.model;

public class SendTextEvent {
    private final String text;
    private long conversationId;
    private String nonce;
    private long replyToId;

    public long getConversationId() {
        return this.conversationId;
    }

    public String getText() {
        return this.text;
    }

    public long getReplyToId() {
        return this.replyToId;
    }

    public String getNonce() {
        return this.nonce;
    }

    /**
     * The text is final; conversationId, nonce and replyToId are set only here because no setters exist.
     */
    public SendTextEvent(String text, long conversationId, String nonce, long replyToId) {
        this.text = text;
        this.conversationId = conversationId;
        this.nonce = nonce;
        this.replyToId = replyToId;
    }
}
