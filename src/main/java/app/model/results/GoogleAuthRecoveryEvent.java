package app.model.results;

import android.content.Intent;
import app.model2.Contact;

/**
 * Pairs an Intent with a Contact. Neither is copied or checked for null.
 */
public class GoogleAuthRecoveryEvent {
    private final Intent intent;
    private final Contact target;

    public GoogleAuthRecoveryEvent(Intent intent, Contact target) {
        this.intent = intent;
        this.target = target;
    }

    public Contact getTarget() {
        return target;
    }

    public Intent getIntent() {
        return intent;
    }
}
