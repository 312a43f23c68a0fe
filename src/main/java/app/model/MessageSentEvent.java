package app.model;

import com.prividor.android.exceptions.PrividorException;

public class MessageSentEvent {
    private PrividorException error;
    private long conversationId;

    public long getConversationId() {
        return this.conversationId;
    }

    public PrividorException getError() {
        return this.error;
    }

    public MessageSentEvent(PrividorException prividorException, long conversationId) {
        this.error = prividorException;
        this.conversationId = conversationId;
    }

    /**
     * This form leaves error null; the conversation id is kept whichever constructor is used.
     */
    public MessageSentEvent(long conversationId) {
        this(null, conversationId);
    }
}
