/*
 * Event type with a nested two-value orientation enum: portrait or landscape.
 */
package app.model;

public class OrientationChangedEvent {
    public void setOrientation(Orientation orientation) {
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }
}
