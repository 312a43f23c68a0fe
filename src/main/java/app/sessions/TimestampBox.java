package app.sessions;

/**
 * The boxed Long may be null, and unboxing a null throws NullPointerException.
 */
public class TimestampBox {
    private final Long timestamp;

    public Long getTimestamp() {
        return this.timestamp;
    }

    public TimestampBox(Long timestamp) {
        this.timestamp = timestamp;
    }
}
