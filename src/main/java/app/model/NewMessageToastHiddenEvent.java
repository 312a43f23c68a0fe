/*
 * Wraps one boolean set at construction; the field is package-visible and non-final.
 */
package app.model;

public class NewMessageToastHiddenEvent {
    boolean enabled;

    public NewMessageToastHiddenEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
