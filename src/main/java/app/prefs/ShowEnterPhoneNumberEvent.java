package app.prefs;

public class ShowEnterPhoneNumberEvent {
    private int count;

    public int getCount() {
        return this.count;
    }

    /**
     * Count has no setter, so the constructor value is the only one.
     */
    public ShowEnterPhoneNumberEvent(int count) {
        this.count = count;
    }
}
