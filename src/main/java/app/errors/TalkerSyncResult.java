/*
 * Outcome subclass: no argument means a null error; otherwise the passed exception is stored.
 */
package app.errors;

import com.prividor.android.exceptions.PrividorException;

public class TalkerSyncResult extends Outcome {
    public TalkerSyncResult() {
    }

    public TalkerSyncResult(PrividorException prividorException) {
        super(prividorException);
    }
}
