/*
 * Carries one final text string set at construction; a null is kept as given.
 */
package app.prefs;

public class SsoProfileRequiredEvent {
    private final String text;

    public String getText() {
        return this.text;
    }

    public SsoProfileRequiredEvent(String text) {
        this.text = text;
    }
}
