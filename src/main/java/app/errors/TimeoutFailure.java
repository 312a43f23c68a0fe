package app.errors;

import com.prividor.android.exceptions.PrividorException;

public class TimeoutFailure extends Outcome {
    /**
     * The error stays null here, so this instance reports isSuccess() as true.
     */
    public TimeoutFailure() {
    }

    public TimeoutFailure(PrividorException prividorException) {
        super(prividorException);
    }
}
