package app.status;

import com.prividor.android.exceptions.PrividorException;

public class ErrorCarrier {
    private PrividorException mError;

    public PrividorException getError() {
        return this.mError;
    }

    /**
     * The error is set only in the constructor; no setter changes it.
     */
    public ErrorCarrier(PrividorException prividorException) {
        this.mError = prividorException;
    }
}
