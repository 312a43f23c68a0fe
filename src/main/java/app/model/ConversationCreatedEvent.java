package app.model;

public class ConversationCreatedEvent {
    private long length;

    public long getLength() {
        return this.length;
    }

    /**
     * The length has no setter, so it keeps its constructor value.
     */
    public ConversationCreatedEvent(long length) {
        this.length = length;
    }
}
