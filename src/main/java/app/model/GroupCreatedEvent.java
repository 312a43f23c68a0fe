/*
 * Holds an optional exception: the no-argument constructor delegates with null, and the other
 * stores the given one with no later setter.
 */
package app.model;

import com.prividor.android.exceptions.PrividorException;

public class GroupCreatedEvent {
    private PrividorException error;

    public PrividorException getError() {
        return this.error;
    }

    public GroupCreatedEvent() {
        this(null);
    }

    public GroupCreatedEvent(PrividorException prividorException) {
        this.error = prividorException;
    }
}
