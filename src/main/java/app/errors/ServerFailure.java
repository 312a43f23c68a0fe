package app.errors;

import com.prividor.android.exceptions.PrividorException;

public class ServerFailure extends Outcome {
    /**
     * Without an exception the error stays null, so isSuccess() returns true.
     */
    public ServerFailure() {
    }

    public ServerFailure(PrividorException prividorException) {
        super(prividorException);
    }
}
