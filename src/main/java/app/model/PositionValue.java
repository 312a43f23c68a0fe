package app.model;

public class PositionValue {
    private long position;

    public long getPosition() {
        return this.position;
    }

    /**
     * The position has no setter, so it keeps its constructor value.
     */
    public PositionValue(long position) {
        this.position = position;
    }
}
