package app.prefs;

public class PhoneVerificationFinishedEvent {
    private final boolean verified;

    public boolean isVerified() {
        return this.verified;
    }

    /**
     * The verified value is final, fixed at construction, and has no setter.
     */
    public PhoneVerificationFinishedEvent(boolean verified) {
        this.verified = verified;
    }
}
