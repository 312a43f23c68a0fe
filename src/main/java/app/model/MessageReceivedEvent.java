package app.model;

public class MessageReceivedEvent {
    private final long millis;

    public long getMillis() {
        return this.millis;
    }

    /**
     * Millis is final, so the value never changes after construction.
     */
    public MessageReceivedEvent(long millis) {
        this.millis = millis;
    }
}
