package app.sessions;

/**
 * The boxed Long may be null, and unboxing a null throws NullPointerException.
 */
public class GroupCallDisconnectedEvent {
    private final Long timestamp;

    public Long getTimestamp() {
        return this.timestamp;
    }

    public GroupCallDisconnectedEvent(Long timestamp) {
        this.timestamp = timestamp;
    }
}
