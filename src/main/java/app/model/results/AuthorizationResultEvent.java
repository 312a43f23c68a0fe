package app.model.results;

import app.model2.AuthorizationInfo;
import com.prividor.android.exceptions.PrividorException;

/**
 * Carries an authorization and an error together. The constructor accepts null for either, and nothing
 * checks that one of them is set.
 */
public class AuthorizationResultEvent {
    private final AuthorizationInfo authorization;
    private final PrividorException error;

    public AuthorizationResultEvent(AuthorizationInfo authorization, PrividorException error) {
        this.authorization = authorization;
        this.error = error;
    }

    public AuthorizationInfo getAuthorization() {
        return authorization;
    }

    public PrividorException getError() {
        return error;
    }
}
