package app.model;

/**
 * The field is package-visible and non-final, so same-package code can change it.
 */
public class BooleanFlag {
    boolean enabled;

    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
