package app.prefs;

public class ShowEditProfileEvent {
    private int index;

    public int getIndex() {
        return this.index;
    }

    /**
     * The index has no setter and is not range-checked here.
     */
    public ShowEditProfileEvent(int index) {
        this.index = index;
    }
}
