package app.prefs;

public class PhoneVerificationFinishedEvent {
    private final boolean flag;

    public boolean isFlag() {
        return this.flag;
    }

    /**
     * The flag is final, fixed at construction, and has no setter.
     */
    public PhoneVerificationFinishedEvent(boolean flag) {
        this.flag = flag;
    }
}
