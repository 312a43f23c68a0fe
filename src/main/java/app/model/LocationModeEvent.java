/*
 * Unlike the fixed-level mode events, the caller picks the level passed to KeyboardModeEvent.
 */
package app.model;

public class LocationModeEvent extends KeyboardModeEvent {
    private final int value;

    public int getValue() {
        return this.value;
    }

    public LocationModeEvent(int value, int level) {
        super(level);
        this.value = value;
    }
}
