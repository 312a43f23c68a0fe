package app.model.records;

import app.model2.Contact;

/**
 * Holds one Contact fixed at construction. Nothing checks it for null.
 */
public class RemoveMemberEvent {
    private final Contact settings;

    public RemoveMemberEvent(Contact settings) {
        this.settings = settings;
    }

    public Contact getSettings() {
        return settings;
    }
}
