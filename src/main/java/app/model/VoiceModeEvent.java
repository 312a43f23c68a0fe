/*
 * KeyboardModeEvent with a fixed level of 5, plus an int value read through getValue.
 */
package app.model;

public class VoiceModeEvent extends KeyboardModeEvent {
    private final int value;

    public int getValue() {
        return this.value;
    }

    public VoiceModeEvent(int value) {
        super(5);
        this.value = value;
    }
}
