/*
 * Holds one PrividorException, fixed at construction; nothing checks it for null, and the getter
 * returns it as stored.
 */
package app.model.records;

import com.prividor.android.exceptions.PrividorException;

public class PhoneNumberAuthorizedEvent {
    private final PrividorException error;

    public PhoneNumberAuthorizedEvent(PrividorException error) {
        this.error = error;
    }

    public PrividorException getError() {
        return error;
    }
}
