package app.model.results;

import app.model2.Authorization2;
import com.prividor.android.exceptions.PrividorException;

/**
 * Carries a config and an error together. The constructor accepts null for either, and nothing
 * checks that one of them is set.
 */
public class AuthorizationResultEvent {
    private final Authorization2 config;
    private final PrividorException error;

    public AuthorizationResultEvent(Authorization2 config, PrividorException error) {
        this.config = config;
        this.error = error;
    }

    public Authorization2 getConfig() {
        return config;
    }

    public PrividorException getError() {
        return error;
    }
}
