/*
 * Carries one string, set in the constructor and returned unchanged by getValue.
 */
package app.event;

public class OpenRequestDetailsEvent {

    String value;

    public OpenRequestDetailsEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
