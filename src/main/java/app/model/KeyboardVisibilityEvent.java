package app.model;

/**
 * The two fields are independent: setCount never changes hasCount, nor the reverse.
 */
public class KeyboardVisibilityEvent {
    private boolean hasCount;
    private int mCount;

    public int getCount() {
        return this.mCount;
    }

    public boolean hasCount() {
        return this.hasCount;
    }

    public void setHasCount(boolean hasCount) {
        this.hasCount = hasCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }
}
