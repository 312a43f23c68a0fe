/*
 * KeyboardModeEvent with a fixed level of 2, plus an int value read through getValue.
 */
package app.model;

public class CameraModeEvent extends KeyboardModeEvent {
    private final int value;

    public int getValue() {
        return this.value;
    }

    public CameraModeEvent(int value) {
        super(2);
        this.value = value;
    }
}
