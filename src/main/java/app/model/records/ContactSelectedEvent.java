package app.model.records;

import app.model2.Contact;

/**
 * Holds a single Contact that is set once and never checked.
 */
public class ContactSelectedEvent {
    private final Contact config;

    public ContactSelectedEvent(Contact config) {
        this.config = config;
    }

    public Contact getConfig() {
        return config;
    }
}
