package app.model.records;

import app.model2.Contact;

/**
 * Holds one Contact, set once in the constructor and returned by its getter.
 */
public class ContactSelectedEvent {
    private final Contact contact;

    public ContactSelectedEvent(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }
}
