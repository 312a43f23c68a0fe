package app.prefs;

public class TextValue {
    private final String text;

    public String getText() {
        return this.text;
    }

    /**
     * Text is final and stored as given, null included.
     */
    public TextValue(String text) {
        this.text = text;
    }
}
