package app.model.results;

import app.model2.Contact;
import java.util.List;

/**
 * The schemes list is stored and returned as passed, so changes made by the caller show through.
 */
public class AuthorizeEmailEvent {
    private final Contact contact;
    private final List<String> schemes;

    public AuthorizeEmailEvent(Contact contact, List<String> schemes) {
        this.contact = contact;
        this.schemes = schemes;
    }

    public Contact getContact() {
        return contact;
    }

    public List<String> getSchemes() {
        return schemes;
    }
}
