package app.model.results;

import app.model2.AuthorizationInfo;
import com.prividor.android.exceptions.PrividorException;

/**
 * Carries a config and an error together. The constructor accepts null for either, and nothing
 * checks that one of them is set.
 */
public class AuthorizationResultEvent {
    private final AuthorizationInfo config;
    private final PrividorException error;

    public AuthorizationResultEvent(AuthorizationInfo config, PrividorException error) {
        this.config = config;
        this.error = error;
    }

    public AuthorizationInfo getConfig() {
        return config;
    }

    public PrividorException getError() {
        return error;
    }
}
