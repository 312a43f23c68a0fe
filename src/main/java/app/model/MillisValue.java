package app.model;

public class MillisValue {
    private final long millis;

    public long getMillis() {
        return this.millis;
    }

    /**
     * Millis is final, so the value never changes after construction.
     */
    public MillisValue(long millis) {
        this.millis = millis;
    }
}
