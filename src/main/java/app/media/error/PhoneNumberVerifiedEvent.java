package app.media.error;

import com.prividor.android.exceptions.PrividorException;

/**
 * Outcome of verifying the account's phone number; a null exception means it was accepted.
 */
public class PhoneNumberVerifiedEvent {
    private final PrividorException exception;

    public PhoneNumberVerifiedEvent(PrividorException exception) {
        this.exception = exception;
    }

    public PrividorException getException() {
        return exception;
    }
}
