package app.model;

/**
 * The label has no setter, so the constructor value stays, null included.
 */
public class LabelValue {
    private String label;

    public String getLabel() {
        return this.label;
    }

    public LabelValue(String label) {
        this.label = label;
    }
}
