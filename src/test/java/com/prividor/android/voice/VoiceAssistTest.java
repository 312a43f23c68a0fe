/*
 * Three Robolectric tests of voice assist. The first turns it on from the inbox's settings switch,
 * through the permission request and a duration dialog. It checks the until-time on the server and
 * in the started service's intent, then runs the service against Robolectric's text-to-speech
 * shadow. It feeds pushes through NotificationService and checks what gets synthesized, the read
 * marks and the stop. The second checks that a failed greeting does not stop the next message from
 * being read. The third checks the conversations ActiveConversationObserver emits around a mute
 * and an unmute.
 */
package com.prividor.android.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.inbox.InboxActivity;
import com.prividor.android.notifications.NotificationService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AccountManager;
import app.errors.ConversationSyncResult;
import app.model2.ConversationInfo;
import stubs.api.ApiServer;

/**
 * Job 52: voice assist turned on from Settings (after the permission request), a pinned group's new
 * message read aloud (Robolectric's text-to-speech, told ready by the test), and off again. Recording
 * can't run here (no microphone).
 */
public class VoiceAssistTest extends AppTestBase {

    /**
     * Pops intents from the shadow application's started or stopped queue until one targets
     * VoiceAssistService, and returns it, or null once the queue is empty. Intents for other
     * services are consumed on the way, so a later call will not see them.
     */
    private Intent nextService(boolean stopped) {
        Intent intent;
        // The ternary is evaluated again on each pass, so a single call reads from only one queue.
        while ((intent = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(VoiceAssistService.class.getName())) return intent;
        }
        return null;
    }

    @Test
    public void turnedOnForAnHourAfterPermissionsReadsANewMessageOfAPinnedGroupThenOff() throws Exception {
        ApiServer.addTalker("bob@acme.example", "Bob", "Baker");
        long launch = ApiServer.addConversation("Launch", ME, "bob@acme.example");
        ConversationInfo conversation = signInAndSync(launch);
        account().syncConversation(conversation, null);
        InboxActivity inbox = launch(InboxActivity.class, new Intent(app, InboxActivity.class));
        ((ViewPager) inbox.findViewById(R.id.pagingFragmentContainer)).setCurrentItem(4, false);
        waitUntil(() -> inbox.findViewById(R.id.voice_assist_toggle) != null);
        View toggle = inbox.findViewById(R.id.voice_assist_toggle).findViewById(R.id.setting_switch);
        // Keeps clicking until the activity records a permission request, so clicks made before
        // the switch reacts are simply repeated.
        waitUntil(() -> {
            toggle.performClick();
            return shadowOf(inbox).getLastRequestedPermission() != null;
        });

        ShadowActivity.PermissionsRequest asked = shadowOf(inbox).getLastRequestedPermission();
        List<String> permissions = Arrays.asList(asked.requestedPermissions);
        // containsAll lets the request carry further permissions without failing the test.
        assertTrue(permissions.containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)));
        // Robolectric does not answer a permission request by itself, so the test grants the
        // permissions and calls onRequestPermissionsResult by hand. The result array has one
        // PERMISSION_GRANTED per requested permission, in the same order.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        inbox.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // Runs what the result callback posted, which includes the duration dialog read below.
        shadowOf(inbox.getMainLooper()).idle();

        // Taken before the choice, so the until-time must fall between before + 1 h and now + 1 h.
        // For example, with before = 1,000,000 ms the until-time must be at least 4,600,000 ms.
        long before = System.currentTimeMillis();
        ListView options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_options);
        // Picks the dialog's first option; the bounds below require it to mean one hour.
        options.performItemClick(null, 0, 0);
        waitUntil(() -> ApiServer.voiceAssistUntilOf(ME) != null);
        // The server keeps the until-time as a date-time string, which Joda parses to
        // milliseconds.
        long until = DateTime.parse(ApiServer.voiceAssistUntilOf(ME)).getMillis();
        assertTrue(until >= before + 3_600_000L && until <= System.currentTimeMillis() + 3_600_000L);
        Intent started = nextService(false);
        // The service intent must carry the same instant; a missing extra gives the default 0 and
        // fails.
        assertEquals(until, started.getLongExtra(VoiceAssistService.EXTRA_RUN_UNTIL, 0));

        // the service as Android runs it, with the text-to-speech engine ready; its notification tells until when
        VoiceAssistService service = Robolectric.buildService(VoiceAssistService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.voice_assist_notification_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The expected text comes from VoiceAssistStrings.untilText for the same instant.
        assertEquals(VoiceAssistStrings.untilText(app, new DateTime(until)), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The synthesis result is set before onInit so that any synthesis started from the init
        // callback already sees success.
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Advances the main looper by five seconds of simulated time.
        shadowOf(inbox.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the greeting plays out

        // Bob's new message arrives by push and is read aloud
        ApiServer.addMessage(launch, "bob@acme.example", "Ship it today");
        Bundle push = new Bundle();
        // The push carries the conversation id as a string plus an alert text.
        push.putString("conversation_id", String.valueOf(launch));
        push.putString("alert", "Bob: Ship it today");
        NotificationService fcm = Robolectric.buildService(NotificationService.class).create().get();
        // Delivered off the main thread, as Firebase calls onMessageReceived.
        new Thread(() -> fcm.onMessageReceived(new RemoteMessage(push))).start();
        // The first message is spoken with the talker's first and last name and the group name
        // ahead of the text.
        waitUntil(() -> "Bob Baker says to Launch: Ship it today".equals(engine.getLastSynthesizeToFileText()));
        // while it is read, a push for the group brings Bob's next message, which is read next; the one being read
        // is not read again
        long testsPass = ApiServer.addMessage(launch, "bob@acme.example", "Tests pass");
        fcm.onMessageReceived(new RemoteMessage(push));
        // Reaches the service's private field "looper" by reflection and runs what is queued on
        // it. If the field is renamed, getDeclaredField throws NoSuchFieldException.
        Field refresher = VoiceAssistService.class.getDeclaredField("looper");
        refresher.setAccessible(true);
        shadowOf((Looper) refresher.get(service)).idle();
        // Each pass advances the main looper by one second until the synthesized text changes.
        waitUntil(() -> {
            shadowOf(inbox.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !"Bob Baker says to Launch: Ship it today".equals(engine.getLastSynthesizeToFileText());
        });
        // This next message is spoken as the bare text, without the sender-and-group prefix the
        // first one had.
        assertEquals("Tests pass", engine.getLastSynthesizeToFileText());
        // once read aloud they are marked read (on the server too, which a later sync brings back), and voice
        // assist's next items don't hold them again; the service's thread hands the spoken clip to the player only
        // after the text is synthesized, so the clip's time runs on until the mark arrives
        waitUntil(() -> {
            shadowOf(inbox.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Done once the server's last-viewed message for this user is the "Tests pass"
            // message.
            return ApiServer.lastViewedBy(launch, ME) == testsPass;
        });
        waitUntil(() -> {
            try {
                // A sync attempt that throws counts as not done yet, so the wait tries again.
                account().getSyncManager().runBatches(2);
            } catch (Exception syncing) {
                return false;
            }
            return account().requireAccountData().getUnreadCount(conversation.getLocalId()) == 0;
        });
        // With every message read, the builder produces no items.
        assertEquals(0, new MessageItemBuilder(account().requireAccountData()).buildItems().size());

        // The second click on the same switch turns voice assist off; no dialog is expected this
        // time.
        toggle.performClick();
        waitUntil(() -> ApiServer.voiceAssistUntilOf(ME) == null);
        // A stop of VoiceAssistService must have been recorded in the stopped-service queue.
        assertEquals(VoiceAssistService.class.getName(), nextService(true).getComponent().getClassName());
    }

    @Test
    public void aGreetingThatFailsToSynthesizeDoesNotSilenceTheNextMessage() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Baker");
        long launch = ApiServer.addConversation("Launch", ME, "bob@acme.example");
        account().syncConversation(signInAndSync(launch), null);
        long now = System.currentTimeMillis();
        // Starts the service directly with now and now + 3,600,000 ms, skipping the settings flow.
        Robolectric.buildService(VoiceAssistService.class, VoiceAssistService.createIntent(app, now, now + 3_600_000L)).create().startCommand(0, 1);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // the greeting fails to synthesize
        engine.simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);

        // Bob's message arrives by push and is still read aloud
        ApiServer.addMessage(launch, "bob@acme.example", "Ship it today");
        // The same data keys as the first test, built with RemoteMessage.Builder instead of a
        // Bundle.
        RemoteMessage push = new RemoteMessage.Builder("fcm").addData("conversation_id", String.valueOf(launch))
                .addData("alert", "Bob: Ship it today").build();
        NotificationService fcm = Robolectric.buildService(NotificationService.class).create().get();
        new Thread(() -> fcm.onMessageReceived(push)).start();
        waitUntil(() -> "Bob Baker says to Launch: Ship it today".equals(engine.getLastSynthesizeToFileText()));
    }

    @Test
    public void theActiveConversationIsSentAgainWhenItComesBackAfterBeingMuted() {
        ApiServer.addTalker("bob@acme.example", "Bob", "Baker");
        ConversationInfo launch = signInAndSync(ApiServer.addConversation("Launch", ME, "bob@acme.example"));
        // Records each emission's local id, or null when the observer emits no conversation.
        List<Long> active = new ArrayList<>();
        ActiveConversationObserver observer = new ActiveConversationObserver();
        observer.observeActive().subscribe(c -> active.add(c == null ? null : c.getLocalId()));

        account().muteConversation(launch, AccountManager.MuteDuration.ONE_HOUR);
        // Each ConversationSyncResult post follows a mute change; the expected list below ties one
        // emission to each post.
        account().getEventBus().post(new ConversationSyncResult());
        account().unmuteConversation(launch);
        account().getEventBus().post(new ConversationSyncResult());
        // Unregistered before the assertion, so the recorded list is final.
        observer.unregister();
        // Expected order: the conversation, then null while muted, then the same conversation
        // again after the unmute, so an id that comes back after a null is emitted again.
        assertEquals(Arrays.asList(launch.getLocalId(), null, launch.getLocalId()), active);
    }
}
