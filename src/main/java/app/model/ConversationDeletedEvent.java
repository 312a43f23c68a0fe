package app.model;

public class ConversationDeletedEvent {
    private long position;

    public long getPosition() {
        return this.position;
    }

    /**
     * The position has no setter, so it keeps its constructor value.
     */
    public ConversationDeletedEvent(long position) {
        this.position = position;
    }
}
