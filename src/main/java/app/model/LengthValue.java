package app.model;

public class LengthValue {
    private long length;

    public long getLength() {
        return this.length;
    }

    /**
     * The length has no setter, so it keeps its constructor value.
     */
    public LengthValue(long length) {
        this.length = length;
    }
}
