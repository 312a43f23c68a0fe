package app.tasks;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.InstanceIdResult;
import com.prividor.android.AppTestBase;
import com.twilio.voice.Voice;

import org.junit.Test;

import stubs.api.ApiServer;

/**
 * Job 47, push registration. Firebase can't hand out a token here (no Google services), so the test
 * completes the app's own getInstanceId callback with a token, as Firebase's task would.
 */
public class RegisterPushTaskTest extends AppTestBase {

    private static void tokenArrives(String token) {
        InstanceIdResult result = new InstanceIdResult() {
            @Override public String getId() {
                return "instance-1";
            }

            @Override public String getToken() {
                return token;
            }
        };
        new RegisterPushTask.PlayServicesChecker().new TokenCallback().onComplete(Tasks.forResult(result));
    }

    @Test
    public void tokenFromFirebaseIsSentToTheServer() {
        signIn(ME);
        tokenArrives("fcm-token-1");
        waitUntil(() -> "fcm-token-1".equals(ApiServer.pushTokenOf(ME)));
        // kept with the running version, so the same token at the next start is not sent again
        waitUntil(() -> account().getPushTokenAppVersion() == app.getVersionCode());
    }

    @Test
    public void voiceRegistersThePushTokenForIncomingCalls() throws Exception {
        signIn(ME);
        tokenArrives("fcm-token-1");
        waitUntil(() -> "fcm-token-1".equals(account().getPushToken()));
        account().requireAccountData().setTwilioVoipCallToken("voice-token-1");
        new VoiceRegisterTask().execute();
        assertEquals("fcm-token-1", Voice.registeredFcmToken());
    }
}
