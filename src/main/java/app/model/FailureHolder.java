package app.model;

import com.prividor.android.exceptions.PrividorException;

public class FailureHolder {
    private PrividorException error;

    public PrividorException getError() {
        return this.error;
    }

    /**
     * The no-argument form stores a null error, so getError() returns null.
     */
    public FailureHolder() {
        this(null);
    }

    public FailureHolder(PrividorException prividorException) {
        this.error = prividorException;
    }
}
