package app.errors;

/**
 * Posted once the conversation behind a request is joined, with the local id of that conversation.
 */
public class RequestJoinedEvent {
    long conversationId;

    public long getConversationId() {
        return this.conversationId;
    }

    public RequestJoinedEvent(long conversationId) {
        this.conversationId = conversationId;
    }
}
