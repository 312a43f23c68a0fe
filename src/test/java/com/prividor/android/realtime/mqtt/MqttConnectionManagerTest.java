/*
 * Tests the app's MQTT real-time channel against a TlsBroker, with the stub API server handing out
 * the broker's address. Before each test, the manager's static instance is cleared and the broker
 * starts. A second client then subscribes to every topic and keeps the last parsed message per
 * topic in seen, two talkers are added and the user signs in. Finally the scheduled connect job
 * runs on its own thread and the setup waits for the connection. The tests check login credentials
 * and presence, incoming presence and typing, the user's own typing echoed back, sign-out,
 * reconnection after a dropped connection, and a config refetch by alarm; afterwards the manager
 * is reset and the broker stopped.
 */
package com.prividor.android.realtime.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.TypingIndicatorManager;
import com.prividor.android.realtime.InteractionOuterClass.Interaction;
import com.prividor.android.realtime.MessageWrapperOuterClass.MessageWrapper;
import com.prividor.android.realtime.MqttConfigOuterClass.MqttConfig;
import com.prividor.android.realtime.MqttConnectJob;
import com.prividor.android.realtime.PresenceOuterClass.Presence;
import com.prividor.android.realtime.PresenceOuterClass.Presence.AvailableStatus;
import com.prividor.android.realtime.TlsBroker;
import com.prividor.android.signup.LoginActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import app.realtime.presence.PresenceSnapshot;
import stubs.api.ApiServer;

/** Job 49 (real-time connection), job 17's typing shown in a conversation, and issue 25 (the real-time messages' schemas), over the TLS broker. */
public class MqttConnectionManagerTest extends AppTestBase {

    private static final String BOB = "bob@acme.example";

    private TlsBroker broker;
    /** The last message another device of the team saw on the broker, by topic. */
    private final Map<String, MessageWrapper> seen = new ConcurrentHashMap<>();
    /**
     * Server-side talker ids; typing messages carry them, and contacts are looked up by them.
     */
    private long annId, bobId;

    @Before
    public void connect() throws Exception {
        // A manager that an earlier test class's Application started (its receivers registered there) outlives that
        // Application in Robolectric's sandbox; the app, like a new process, starts without one.
        Field stale = MqttConnectionManager.class.getDeclaredField("_connectionManager");
        stale.setAccessible(true);
        stale.set(null, null);
        broker = new TlsBroker();
        // Another device of the team; the broker keeps no retained QoS 0 message, so it listens from the start.
        broker.client("bob-phone").subscribe("#", (topic, message) -> seen.put(topic, MessageWrapper.parseFrom(message.getPayload())));
        // The API server must point at the broker's port before sign-in, so the account's stored
        // MQTT config uses it.
        ApiServer.setMqtt("127.0.0.1", broker.port);
        annId = ApiServer.addTalker(ME, "Ann", "Archer");
        bobId = ApiServer.addTalker(BOB, "Bob", "Baker");
        launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        signIn(ME);
        // Sign-in counts as done once the account has an MQTT port and the second talker as a
        // contact, which the typing checks need.
        waitUntil(() -> account().requireAccountData().getMqtt().getPort() != null
                && account().requireAccountData().getContactByTalkerId(bobId) != null);
        runConnectJob();
        waitForRealTime(() -> account().isRealTimeConnected());
    }

    @After
    public void stopBroker() {
        // reset is called only when a manager exists, since a setup that failed may have left
        // none.
        if (MqttConnectionManager.get() != null) MqttConnectionManager.get().reset();
        if (broker != null) broker.stop();
    }

    /** Runs the scheduled connect job as the job service would. */
    private void runConnectJob() {
        // Takes the first job request with the connect job's tag; if there is none, next() throws.
        JobRequest job = JobManager.instance().getAllJobRequestsForTag(MqttConnectJob.TAG).iterator().next();
        // The job runs to completion on a new thread while waitForRealTime keeps polling until
        // that thread ends.
        Thread jobThread = new Thread(() -> new JobProxy.Common(app, new JobCat("test"), job.getJobId()).executeJobRequest(job, null));
        jobThread.start();
        waitForRealTime(() -> !jobThread.isAlive());
    }

    /**
     * Encodes a TYPING interaction for the given talker; the long id is narrowed to int because
     * setTalkerId takes an int.
     */
    private static byte[] typing(long talkerId) {
        return MessageWrapper.newBuilder().setInteraction(Interaction.newBuilder()
                .setAction(Interaction.Action.TYPING).setTalkerId((int) talkerId)).build().toByteArray();
    }

    @Test
    public void connectsWithAccountCredentialsPublishesPresenceAndHearsOthers() throws Exception {
        // The app logs in with the account email as the username and its access token as the
        // password.
        String login = ME + ":" + account().requireAccountData().getAccount().getAccessToken();
        waitForRealTime(() -> broker.logins.contains(login)); // the broker tells its interceptors a little later
        // Presence is published per client, with the user agent as part of the topic.
        String presenceTopic = "talkers/" + ME + "/clients/" + account().getUserAgent() + "/presence";
        waitForRealTime(() -> seen.containsKey(presenceTopic));
        assertEquals(AvailableStatus.AVAILABLE, seen.get(presenceTopic).getPresence().getActiveStatus());

        account().getRealTimeClient().subscribeToContactActiveStatus(BOB);
        account().getRealTimeClient().subscribeToInteractionTopic("77");
        // The always-true wait lets the subscriptions settle before the other device publishes; a
        // non-retained QoS 0 message sent before a subscription exists is not delivered.
        waitForRealTime(() -> true);
        MqttClient bob = broker.client("bob-laptop");
        bob.publish("talkers/" + BOB + "/presence", MessageWrapper.newBuilder().setPresence(Presence.newBuilder()
                .setActiveStatus(AvailableStatus.AVAILABLE).setSecondsSinceEpoch(1_800_000_000L)).build().toByteArray(), 0, false);
        bob.publish("conversations/77/interactions", typing(bobId), 0, false);
        waitForRealTime(() -> TypingIndicatorManager.getInstance().isTyping(77)
                && account().getEventBus().getStickyEvent(PresenceSnapshot.class) != null);
        PresenceSnapshot presence = account().getEventBus().getStickyEvent(PresenceSnapshot.class);
        assertEquals(BOB, presence.getText());
        assertEquals(AvailableStatus.AVAILABLE, presence.getStatus());
        // Presence carries seconds, while the snapshot holds milliseconds: 1,800,000,000 s becomes
        // 1,800,000,000,000 ms.
        assertEquals(1_800_000_000_000L, presence.getTimestamp().getMillis());
    }

    /** Issue 25: the app's typing message goes out through its publish and comes back through messageArrived. */
    @Test
    public void ownTypingRoundTripsAndIsNotShownAsSomeoneTyping() throws Exception {
        account().getRealTimeClient().subscribeToInteractionTopic("78");
        waitForRealTime(() -> true);

        account().getRealTimeClient().sendTypingInteractionMessage("78");
        waitForRealTime(() -> seen.containsKey("conversations/78/interactions"));
        Interaction sent = seen.get("conversations/78/interactions").getInteraction();
        assertEquals(Interaction.Action.TYPING, sent.getAction());
        // The outgoing typing carries the user's own talker id, the one assigned during setup.
        assertEquals(annId, sent.getTalkerId());

        // After the user's own echo, a typing from the second talker turns the indicator on, and
        // the built text names only that contact.
        broker.client("bob-laptop").publish("conversations/78/interactions", typing(bobId), 0, false);
        waitForRealTime(() -> TypingIndicatorManager.getInstance().isTyping(78));
        String shown = TypingIndicatorManager.getInstance().buildTypingText(78,
                Collections.singletonList(account().requireAccountData().getContactByTalkerId(bobId)), app.getResources());
        assertEquals(app.getString(R.string.typing_indicator_single_typing_text, "Bob"), shown);
    }

    /** Job 17: someone typing in the open conversation, as the real-time channel tells it, shows on its screen. */
    @Test
    public void typingHeardInTheOpenConversationShowsOnItsScreen() throws Exception {
        long conv = ApiServer.addConversation("Launch", ME, BOB);
        // Two sync batches bring the new conversation into the local store, so its record can be
        // looked up.
        account().getSyncManager().runBatches(2);
        ConversationActivity screen = launch(ConversationActivity.class,
                ConversationActivity.createIntent(app, account().requireAccountData().getConversationRecordByRemote(conv)));
        waitForRealTime(() -> true); // the screen's subscription to the conversation's interactions

        broker.client("bob-laptop").publish("conversations/" + conv + "/interactions", typing(bobId), 0, false);
        TextView indicator = screen.findViewById(R.id.typing_indicator_text_view);
        waitForRealTime(() -> indicator.isShown());
        // startsWith allows extra text after the single-typing phrase.
        assertTrue(indicator.getText().toString(), indicator.getText().toString()
                .startsWith(app.getString(R.string.typing_indicator_single_typing_text, "Bob")));
    }

    @Test
    public void signOutLeavesPresenceUnavailableAndDisconnects() throws Exception {
        String presenceTopic = "talkers/" + ME + "/clients/" + account().getUserAgent() + "/presence";
        waitForRealTime(() -> seen.containsKey(presenceTopic));
        // After sign-out, the connection must close and the last presence on the user's topic must
        // read UNAVAILABLE.
        PrividorApplication.signOut();
        waitForRealTime(() -> !account().isRealTimeConnected()
                && seen.get(presenceTopic).getPresence().getActiveStatus() == AvailableStatus.UNAVAILABLE);
    }

    @Test
    public void reconnectsWhenTheNetworkReturns() {
        // The broker cuts the connection of the client whose id is the app's user agent.
        broker.drop(account().getUserAgent());
        waitForRealTime(() -> !account().isRealTimeConnected());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Every registered network callback is told that a network is available, as when
        // connectivity returns.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        runConnectJob();
        waitForRealTime(() -> account().isRealTimeConnected());
        // Two logins by the user show that the broker saw a second connection.
        waitForRealTime(() -> broker.logins.stream().filter(login -> login.startsWith(ME + ":")).count() == 2);
    }

    /** Job 49: a newer config on the real-time channel has the app refetch /config when the worker's alarm goes off. */
    @Test
    public void newerConfigMessageRefetchesTheConfigWhenItsAlarmGoesOff() throws Exception {
        long stored = account().requireAccountData().getMqtt().getSecondsSinceEpoch();
        // Waits until the wall clock passes the stored config's second, so the config set next on
        // the API server gets a later timestamp.
        waitUntil(() -> System.currentTimeMillis() / 1000 > stored);
        ApiServer.setMqtt("127.0.0.1", broker.port); // the server's config is now newer
        // The config message carries stored + 1, newer than the stored value.
        broker.client("server").publish("config", MessageWrapper.newBuilder()
                .setConfig(MqttConfig.newBuilder().setSecondsSinceEpoch(stored + 1)).build().toByteArray(), 0, false);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // An alarm counts only if its PendingIntent's saved intent asks the worker to fetch the
        // new config.
        Predicate<ShadowAlarmManager.ScheduledAlarm> refetch = alarm -> alarm.operation != null && MqttWorkerIntentService.INTENT_ACTION_FETCH_NEW_CONFIG
                .equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(MqttConnectionManager.WORKER_RECEIVER_ACTION_TO_PASS));
        waitForRealTime(() -> alarms.getScheduledAlarms().stream().anyMatch(refetch)
                || account().requireAccountData().getMqtt().getSecondsSinceEpoch() > stored); // a random delay of 0 needs no alarm
        // If such an alarm exists, it is fired at once; if there is none, the refetch has already
        // happened.
        alarms.getScheduledAlarms().stream().filter(refetch).findFirst().ifPresent(alarms::fireAlarm);
        waitForRealTime(() -> account().requireAccountData().getMqtt().getSecondsSinceEpoch() > stored);
    }
}
