package app.media.error;

import com.prividor.android.exceptions.PrividorException;

/**
 * Outcome of saving the user's name; without an exception the profile was saved.
 */
public class ProfileUpdatedEvent {
    private final PrividorException exception;

    public ProfileUpdatedEvent() {
        this(null);
    }

    public ProfileUpdatedEvent(PrividorException exception) {
        this.exception = exception;
    }

    public PrividorException getException() {
        return exception;
    }
}
