package app.model;

/**
 * The label has no setter, so the constructor value stays, null included.
 */
public class GroupTitleEnteredEvent {
    private String label;

    public String getLabel() {
        return this.label;
    }

    public GroupTitleEnteredEvent(String label) {
        this.label = label;
    }
}
