package app.errors;

import com.prividor.android.exceptions.PrividorException;

public class NetworkFailure extends Outcome {
    /**
     * Without an exception the error stays null, so isSuccess() returns true.
     */
    public NetworkFailure() {
    }

    public NetworkFailure(PrividorException prividorException) {
        super(prividorException);
    }
}
