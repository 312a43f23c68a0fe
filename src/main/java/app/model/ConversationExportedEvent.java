/*
 * Holds one final exception reference fixed at construction; null can be passed, and getError then
 * returns null.
 */
package app.model;

import com.prividor.android.exceptions.PrividorException;

public class ConversationExportedEvent {
    private final PrividorException error;

    public PrividorException getError() {
        return this.error;
    }

    public ConversationExportedEvent(PrividorException prividorException) {
        this.error = prividorException;
    }
}
