package app.media.error;

import com.prividor.android.exceptions.PrividorException;

/**
 * Outcome of deleting the account's phone number; a null exception means it was deleted.
 */
public class PhoneNumberDeletedEvent {
    private final PrividorException exception;

    public PhoneNumberDeletedEvent(PrividorException exception) {
        this.exception = exception;
    }

    public PrividorException getException() {
        return exception;
    }
}
