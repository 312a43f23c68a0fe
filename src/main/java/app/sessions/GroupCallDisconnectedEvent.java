/*
 * Carries a boxed Long conversation id, so unlike the primitive long ids in other events it can be
 * null.
 */
package app.sessions;

public class GroupCallDisconnectedEvent {
    private final Long conversationId;

    public Long getConversationId() {
        return this.conversationId;
    }

    public GroupCallDisconnectedEvent(Long conversationId) {
        this.conversationId = conversationId;
    }
}
