/*
 * Holds one Contact, assigned in the constructor and exposed read-only by getContact.
 */
package app.model.records;

import app.model2.Contact;

public class RemoveMemberEvent {
    private final Contact contact;

    public RemoveMemberEvent(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }
}
