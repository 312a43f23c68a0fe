package app.model;

public class FilesModeEvent extends KeyboardModeEvent {
    private final int value;

    public int getValue() {
        return this.value;
    }

    /**
     * The level is fixed at 4, between GalleryModeEvent's 3 and VoiceModeEvent's 5.
     */
    public FilesModeEvent(int value) {
        super(4);
        this.value = value;
    }
}
