package app.prefs;

public class FlagValue {
    private final boolean flag;

    public boolean isFlag() {
        return this.flag;
    }

    /**
     * The flag is final, fixed at construction, and has no setter.
     */
    public FlagValue(boolean flag) {
        this.flag = flag;
    }
}
