/*
 * Pairs an Intent with a Contact; the constructor takes the intent first and then the contact,
 * both fields are final, and each has a getter.
 */
package app.model.results;

import android.content.Intent;
import app.model2.Contact;

public class GoogleAuthRecoveryEvent {
    private final Intent intent;
    private final Contact contact;

    public GoogleAuthRecoveryEvent(Intent intent, Contact contact) {
        this.intent = intent;
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    public Intent getIntent() {
        return intent;
    }
}
