package app.model;

/**
 * The title has no setter, so the constructor value stays, null included.
 */
public class GroupTitleEnteredEvent {
    private String title;

    public String getTitle() {
        return this.title;
    }

    public GroupTitleEnteredEvent(String title) {
        this.title = title;
    }
}
