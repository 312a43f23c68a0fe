package app.model;

public class SendTextEvent {
    private final String mToken;
    private long offset;
    private String type;
    private long total;

    public long getOffset() {
        return this.offset;
    }

    public String getToken() {
        return this.mToken;
    }

    public long getTotal() {
        return this.total;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Token is final; offset, type and total are set only here because no setters exist.
     */
    public SendTextEvent(String token, long offset, String type, long total) {
        this.mToken = token;
        this.offset = offset;
        this.type = type;
        this.total = total;
    }
}
