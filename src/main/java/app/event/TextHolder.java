package app.event;

/**
 * Holds one string as given. Nothing checks it for null.
 */
public class TextHolder {

    String value;

    public TextHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
