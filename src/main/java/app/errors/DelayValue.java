package app.errors;

/**
 * Separate from app.model.MuteChangedEvent; the import decides which one a caller gets.
 */
public class DelayValue {
    long delay;

    public long getDelay() {
        return this.delay;
    }

    public DelayValue(long delay) {
        this.delay = delay;
    }
}
