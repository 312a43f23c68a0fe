package app.model;

public class GalleryModeEvent extends KeyboardModeEvent {
    private final int value;

    public int getValue() {
        return this.value;
    }

    /**
     * The level is fixed at 3, between CameraModeEvent's 2 and FilesModeEvent's 4.
     */
    public GalleryModeEvent(int value) {
        super(3);
        this.value = value;
    }
}
