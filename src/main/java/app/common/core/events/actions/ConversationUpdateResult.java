package app.common.core.events.actions;

import com.prividor.android.exceptions.PrividorException;

/**
 * Outcome of changing a conversation on the server; a null error means it was saved.
 */
public class ConversationUpdateResult {
    private final PrividorException error;

    public ConversationUpdateResult(PrividorException error) {
        this.error = error;
    }

    public PrividorException getError() {
        return error;
    }
}
