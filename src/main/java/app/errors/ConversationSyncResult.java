/*
 * Outcome subclass: the no-argument form leaves the error null and reports success, while the
 * other form stores the given exception.
 */
package app.errors;

import com.prividor.android.exceptions.PrividorException;

public class ConversationSyncResult extends Outcome {
    public ConversationSyncResult() {
    }

    public ConversationSyncResult(PrividorException prividorException) {
        super(prividorException);
    }
}
