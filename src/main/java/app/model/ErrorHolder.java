package app.model;

import com.prividor.android.exceptions.PrividorException;

public class ErrorHolder {
    private PrividorException error;

    public PrividorException getError() {
        return this.error;
    }

    /**
     * The no-argument form leaves error null, so getError() returns null.
     */
    public ErrorHolder() {
        this(null);
    }

    public ErrorHolder(PrividorException prividorException) {
        this.error = prividorException;
    }
}
