/*
 * Outcome subclass: no argument means a null error; otherwise the passed exception is stored.
 */
package app.errors;

import com.prividor.android.exceptions.PrividorException;

public class RefreshResult extends Outcome {
    public RefreshResult() {
    }

    public RefreshResult(PrividorException prividorException) {
        super(prividorException);
    }
}
