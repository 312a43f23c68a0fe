package app.errors;

public class RequestNotificationEvent {
    boolean complete;
    long endTime;
    String label;
    long startTime;

    public String getLabel() {
        return this.label;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public boolean isComplete() {
        return this.complete;
    }

    public RequestNotificationEvent() {
    }

    /**
     * The no-argument form leaves label null, both times 0 and complete false.
     */
    public RequestNotificationEvent(long startTime, long endTime, String label, boolean complete) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.label = label;
        this.complete = complete;
    }
}
