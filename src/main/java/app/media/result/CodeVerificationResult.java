package app.media.result;

import com.prividor.android.exceptions.PrividorException;

/**
 * Outcome of verifying the sign-in code: the error, or, on success, the account's plan status
 * (e.g. "paid").
 */
public class CodeVerificationResult {
    private final PrividorException error;
    private final String message;

    public CodeVerificationResult(PrividorException error, String message) {
        this.error = error;
        this.message = message;
    }

    public PrividorException getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
