package app.model;

public class CustomLevel extends KeyboardModeEvent {
    private final int value;

    public int getValue() {
        return this.value;
    }

    /**
     * Accepts any int level, including values outside the fixed 2 to 5.
     */
    public CustomLevel(int value, int level) {
        super(level);
        this.value = value;
    }
}
