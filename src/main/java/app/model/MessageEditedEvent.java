package app.model;

public class MessageEditedEvent {
    long end;
    long start;

    public long getEnd() {
        return this.end;
    }

    public long getStart() {
        return this.start;
    }

    /**
     * Arguments come in start, end order, the reverse of the field declarations.
     */
    public MessageEditedEvent(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
