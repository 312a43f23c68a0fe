package app.media.result;

/**
 * A sign-in step's text for the login screen: a code, an SSO token, or null.
 */
public class SignInCodeEvent {
    private final String text;

    public SignInCodeEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
