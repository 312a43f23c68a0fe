/*
 * Wraps one exception set at construction; the field is private with no setter, so only this class
 * can change it.
 */
package app.status;

import com.prividor.android.exceptions.PrividorException;

public class RemoveFavoriteFailedEvent {
    private PrividorException mError;

    public PrividorException getError() {
        return this.mError;
    }

    public RemoveFavoriteFailedEvent(PrividorException prividorException) {
        this.mError = prividorException;
    }
}
