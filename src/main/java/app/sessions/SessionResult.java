/*
 * Pairs a session id with an exception, both final and set together. Unlike Outcome it has no
 * isSuccess, so a null error has to be checked directly through getError.
 */
package app.sessions;

import com.prividor.android.exceptions.PrividorException;

public class SessionResult {
    private final String sessionId;
    private final PrividorException error;

    public PrividorException getError() {
        return this.error;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public SessionResult(String sessionId, PrividorException prividorException) {
        this.sessionId = sessionId;
        this.error = prividorException;
    }
}
