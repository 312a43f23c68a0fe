package app.prefs;

public class Counter {
    private int count;

    public int getCount() {
        return this.count;
    }

    /**
     * Count has no setter, so the constructor value is the only one.
     */
    public Counter(int count) {
        this.count = count;
    }
}
