package app.prefs;

public class IndexValue {
    private int index;

    public int getIndex() {
        return this.index;
    }

    /**
     * The index has no setter and is not range-checked here.
     */
    public IndexValue(int index) {
        this.index = index;
    }
}
