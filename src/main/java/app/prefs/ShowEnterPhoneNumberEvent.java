package app.prefs;

public class ShowEnterPhoneNumberEvent {
    private int direction;

    public int getDirection() {
        return this.direction;
    }

    /**
     * Direction has no setter, so the constructor value is the only one.
     */
    public ShowEnterPhoneNumberEvent(int direction) {
        this.direction = direction;
    }
}
