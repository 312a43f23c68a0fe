/*
 * Wraps one exception set at construction; the field is private with no setter, so only this class
 * can change it.
 */
package app.status;

import com.prividor.android.exceptions.PrividorException;

public class AddFavoriteFailedEvent {
    private PrividorException mError;

    public AddFavoriteFailedEvent(PrividorException prividorException) {
        this.mError = prividorException;
    }

    public PrividorException getError() {
        return this.mError;
    }
}
