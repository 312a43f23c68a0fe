package app.errors;

/**
 * Posted once the conversation behind a request is joined, with the local id of that conversation.
 */
public class RequestJoinedEvent {
    long delay;

    public long getDelay() {
        return this.delay;
    }

    public RequestJoinedEvent(long delay) {
        this.delay = delay;
    }
}
