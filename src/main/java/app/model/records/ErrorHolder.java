package app.model.records;

import com.prividor.android.exceptions.PrividorException;

/**
 * Holds one exception fixed at construction, and null is accepted.
 */
public class ErrorHolder {
    private final PrividorException error;

    public ErrorHolder(PrividorException error) {
        this.error = error;
    }

    public PrividorException getError() {
        return error;
    }
}
