/*
 * Data holder for a request notification, holding a request id, a time, text and a silent flag,
 * which are set together by the four-argument constructor and read only through getters.
 */
package app.errors;

public class RequestNotificationEvent {
    /**
     * These fields are package-visible and non-final, so code in this package can change them
     * after construction.
     */
    boolean silent;
    long time;
    String text;
    long requestId;

    public String getText() {
        return this.text;
    }

    public long getRequestId() {
        return this.requestId;
    }

    public long getTime() {
        return this.time;
    }

    public boolean isSilent() {
        return this.silent;
    }

    public RequestNotificationEvent() {
    }

    /**
     * The no-argument form leaves text null, requestId and time 0 and silent false.
     */
    public RequestNotificationEvent(long requestId, long time, String text, boolean silent) {
        this.requestId = requestId;
        this.time = time;
        this.text = text;
        this.silent = silent;
    }
}
