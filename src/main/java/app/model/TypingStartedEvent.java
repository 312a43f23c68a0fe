package app.model;

/**
 * The field is package-visible and non-final, so same-package code can overwrite it.
 */
public class TypingStartedEvent {
    long conversationId;

    public long getConversationId() {
        return this.conversationId;
    }

    // Only the second argument is kept.
    public TypingStartedEvent(long ignored, long conversationId) {
        this.conversationId = conversationId;
    }
}
