package app.status;

import com.prividor.android.exceptions.PrividorException;

public class ErrorBox {
    private PrividorException mError;

    /**
     * The error is set once here; no setter replaces it later.
     */
    public ErrorBox(PrividorException prividorException) {
        this.mError = prividorException;
    }

    public PrividorException getError() {
        return this.mError;
    }
}
