package app.media.failure;

import com.prividor.android.exceptions.PrividorException;

/**
 * The Salesforce account changed, or a Salesforce request failed with the exception it holds.
 */
public class SalesforceAccountResult {
    private final PrividorException exception;

    public SalesforceAccountResult(PrividorException exception) {
        this.exception = exception;
    }

    public PrividorException getException() {
        return exception;
    }
}
