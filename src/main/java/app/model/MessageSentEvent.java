package app.model;

import com.prividor.android.exceptions.PrividorException;

public class MessageSentEvent {
    private PrividorException error;
    private long timeout;

    public long getTimeout() {
        return this.timeout;
    }

    public PrividorException getError() {
        return this.error;
    }

    public MessageSentEvent(PrividorException prividorException, long timeout) {
        this.error = prividorException;
        this.timeout = timeout;
    }

    /**
     * This form leaves error null; the timeout is kept whichever constructor is used.
     */
    public MessageSentEvent(long timeout) {
        this(null, timeout);
    }
}
