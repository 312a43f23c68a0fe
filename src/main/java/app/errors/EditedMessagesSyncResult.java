/*
 * Outcome subclass: the no-argument form reports success, and the exception form stores that
 * error, so isFailure is true unless it is null.
 */
package app.errors;

import com.prividor.android.exceptions.PrividorException;

public class EditedMessagesSyncResult extends Outcome {
    public EditedMessagesSyncResult() {
    }

    public EditedMessagesSyncResult(PrividorException prividorException) {
        super(prividorException);
    }
}
