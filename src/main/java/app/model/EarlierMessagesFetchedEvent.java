/*
 * Holds an optional exception: the no-argument constructor delegates with null, the other keeps
 * the given exception, and no setter can change it afterwards.
 */
package app.model;

import com.prividor.android.exceptions.PrividorException;

public class EarlierMessagesFetchedEvent {
    private PrividorException error;

    public PrividorException getError() {
        return this.error;
    }

    public EarlierMessagesFetchedEvent() {
        this(null);
    }

    public EarlierMessagesFetchedEvent(PrividorException prividorException) {
        this.error = prividorException;
    }
}
