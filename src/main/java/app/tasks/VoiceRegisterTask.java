/*
 * Registers the device for incoming voice calls through Twilio Voice, pairing the account's Twilio
 * voice call token with the stored push token over the FCM channel. Registration completes
 * asynchronously. The listener only writes the outcome to the Android log, so neither success nor
 * failure reaches BaseTask's error handling.
 */
package app.tasks;

import android.util.Log;

import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import java.util.Locale;

import app.core.AccountManager;

public class VoiceRegisterTask extends BaseTask {

    private static final String logTag = VoiceRegisterTask.class.getSimpleName();

    private static RegistrationListener createRegistrationListener() {
        return new RegistrationListener() {

            @Override
            public void onRegistered(String accessToken, String fcmToken) {
                Log.d(logTag, "Successfully registered FCM  for Voice");
            }

            @Override
            public void onError(RegistrationException registrationException, String accessToken, String fcmToken) {
                // Locale.US keeps the %d error code in plain ASCII digits whatever the device
                // locale.
                String message = String.format(
                        Locale.US,
                        "Registration Error: %d, %s",
                        registrationException.getErrorCode(),
                        registrationException.getMessage());
                Log.e(logTag, message);
            }

        };
    }

    @Override
    protected void execute() throws Exception {
        // Read when the task runs, so registration uses whichever push token is stored at that
        // moment.
        final String fcmToken = AccountManager.getInstance().getPushToken();
        RegistrationListener registrationListener = createRegistrationListener();
        Voice.register(AccountManager.getInstance()
                .requireAccountData().getTwilioVoipCallToken(),
                Voice.RegistrationChannel.FCM, fcmToken, registrationListener);
    }
}
