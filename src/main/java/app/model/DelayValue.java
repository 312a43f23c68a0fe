package app.model;

/**
 * Same shape as app.errors.DelayValue but a separate, unrelated type.
 */
public class DelayValue {
    private long delay;

    public long getDelay() {
        return this.delay;
    }

    public DelayValue(long delay) {
        this.delay = delay;
    }
}
