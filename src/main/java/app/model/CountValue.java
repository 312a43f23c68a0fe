package app.model;

/**
 * Count has no setter, so it keeps its constructor value.
 */
public class CountValue {
    private long count;

    public long getCount() {
        return this.count;
    }

    public CountValue(long count) {
        this.count = count;
    }
}
