/*
 * Base result type whose state is one exception reference: isSuccess is true exactly when it is
 * null, and isFailure negates that. The no-argument constructor delegates with null, so subclasses
 * calling super() start out successful.
 */
package app.errors;

import com.prividor.android.exceptions.PrividorException;

public abstract class Outcome {
    protected PrividorException error;

    public PrividorException getError() {
        return this.error;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isSuccess() {
        return this.error == null;
    }

    public Outcome(PrividorException prividorException) {
        this.error = prividorException;
    }

    public Outcome() {
        this(null);
    }
}
