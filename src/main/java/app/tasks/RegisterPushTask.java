package app.tasks;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import app.core.AccountManager;
import app.core.AppLogger;
import app.event.PushRegistrationFinishedEvent;

/**
 * Registers for push only when the registrar reports it is available and the account is verified.
 * The early exits, errors thrown from execute and a successful token callback all post a PushRegistrationFinishedEvent.
 */
public class RegisterPushTask extends BaseTask {
    private static final String logTag = RegisterPushTask.class.getSimpleName();

    public interface PushRegistrar {

        boolean isAvailable(Context context);

        void register() throws IOException;
    }

    public static class PlayServicesChecker implements PushRegistrar {

        @Override
        public boolean isAvailable(Context context) {

            // Only status 0 counts as available. Codes not listed below are also logged with a
            // RuntimeException so they surface as errors.
            final int status = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

            switch (status) {

                case 0:
                    return true;

                // Status codes that are not reported as errors
                case 7:
                case 13:
                case 14:
                case 15:
                    return false;

                default:
                    String substring = "Invalid Google Play Services (code: " + status + ")";
                    AppLogger.logError(logTag, substring, new RuntimeException(substring));
                    return false;
            }

        }

        @Override
        public void register() throws IOException {
            // The token arrives later in TokenCallback, so execute returns before the token is
            // stored.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new TokenCallback());
        }

        class TokenCallback implements com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult> {

            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.iid.InstanceIdResult> task) {
                // A failed token request is only logged; no PushRegistrationFinishedEvent is posted on this path.
                if (!task.isSuccessful()) {

                    AppLogger.logError(logTag, "getInstanceId failed", task.getException());

                } else {
                    // Get new Instance ID token
                    final com.google.firebase.iid.InstanceIdResult token = task.getResult();
                    AccountManager manager = AccountManager.getInstance();
                    manager.updatePushToken(token.getToken());
                    manager.getEventBus().post(new PushRegistrationFinishedEvent());
                }
            }
        }

    }

    /**
     * Posts a PushRegistrationFinishedEvent so a thrown failure signals completion in the same way as the early exits in
     * execute.
     */
    @Override
    protected void onError(Exception e) {
        super.onError(e);
        AccountManager.getInstance().getEventBus().post(new PushRegistrationFinishedEvent());
    }

    @Override
    protected void logError(Exception e) {
        // A failure whose message is exactly "SERVICE_NOT_AVAILABLE" is not logged; onError still
        // posts the PushRegistrationFinishedEvent.
        if (!"SERVICE_NOT_AVAILABLE".equals(e.getMessage())) {
            super.logError(e);
        }
    }

    @Override
    protected void execute() throws Exception {

        final AccountManager manager = AccountManager.getInstance();
        final Context context = manager.getContext();
        final PushRegistrar pushRegistrar = manager.getTracker();

        // Availability is checked before verification, so an unavailable service is reported even
        // for an unverified account.
        if (!pushRegistrar.isAvailable(context)) {
            manager.getEventBus().post(new PushRegistrationFinishedEvent());
            AppLogger.logWarning(logTag, "No valid Google Play Services APK found.");
            return;
        }

        if (!manager.isVerified()) {
            manager.getEventBus().post(new PushRegistrationFinishedEvent());
            AppLogger.logWarning(logTag, "Cannot register for FCM - account is unverified");
            return;
        }

        pushRegistrar.register();
    }
}
