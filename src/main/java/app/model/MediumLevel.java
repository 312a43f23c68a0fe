package app.model;

public class MediumLevel extends KeyboardModeEvent {
    private final int value;

    public int getValue() {
        return this.value;
    }

    /**
     * The level is fixed at 3, between CameraModeEvent's 2 and MediumHighLevel's 4.
     */
    public MediumLevel(int value) {
        super(3);
        this.value = value;
    }
}
