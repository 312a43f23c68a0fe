package app.model;

/**
 * Subclasses pass a level: 2, 3, 4 or 5, or any int through LocationModeEvent.
 */
public class KeyboardModeEvent {
    public KeyboardModeEvent(int level) {
    }
}
