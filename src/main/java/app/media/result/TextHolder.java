package app.media.result;

/**
 * A sign-in step's text for the login screen: a code, an SSO token, or null.
 */
public class TextHolder {
    private final String text;

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
