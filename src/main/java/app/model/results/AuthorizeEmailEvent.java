package app.model.results;

import app.model2.Contact;
import java.util.List;

/**
 * The names list is stored and returned as passed, so changes made by the caller show through.
 */
public class AuthorizeEmailEvent {
    private final Contact target;
    private final List<String> names;

    public AuthorizeEmailEvent(Contact target, List<String> names) {
        this.target = target;
        this.names = names;
    }

    public Contact getTarget() {
        return target;
    }

    public List<String> getNames() {
        return names;
    }
}
