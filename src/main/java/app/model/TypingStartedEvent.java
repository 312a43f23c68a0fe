package app.model;

/**
 * The field is package-visible and non-final, so same-package code can overwrite it.
 */
public class TypingStartedEvent {
    long offset;

    public long getOffset() {
        return this.offset;
    }

    // Only the second argument is kept.
    public TypingStartedEvent(long ignored, long offset) {
        this.offset = offset;
    }
}
