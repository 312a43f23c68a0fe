package app.errors;

import com.prividor.android.exceptions.PrividorException;

public class InterruptedFailure extends Outcome {
    /**
     * The error stays null here, so isSuccess() returns true for this instance.
     */
    public InterruptedFailure() {
    }

    public InterruptedFailure(PrividorException prividorException) {
        super(prividorException);
    }
}
