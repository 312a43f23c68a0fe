package app.model;

/**
 * The two fields are independent: setHeight never changes showing, nor the reverse.
 */
public class KeyboardVisibilityEvent {
    private boolean showing;
    private int height;

    public int getHeight() {
        return this.height;
    }

    public boolean isShowing() {
        return this.showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
