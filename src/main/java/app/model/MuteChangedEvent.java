package app.model;

/**
 * Same shape as app.errors.RequestJoinedEvent but a separate, unrelated type.
 */
public class MuteChangedEvent {
    private long delay;

    public long getDelay() {
        return this.delay;
    }

    public MuteChangedEvent(long delay) {
        this.delay = delay;
    }
}
