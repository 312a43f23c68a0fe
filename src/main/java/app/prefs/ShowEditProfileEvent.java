package app.prefs;

public class ShowEditProfileEvent {
    private int direction;

    public int getDirection() {
        return this.direction;
    }

    /**
     * The direction has no setter and is not range-checked here.
     */
    public ShowEditProfileEvent(int direction) {
        this.direction = direction;
    }
}
