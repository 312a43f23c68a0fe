package com.prividor.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.prividor.android.AppTestBase;
import com.prividor.android.R;
import com.prividor.android.calling.voip.CollaborativeDrawingView;
import com.prividor.android.conversation.ConnectingContactActivity;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.actionpanel.ActionPanelActivity;
import com.prividor.android.calling.voip.OutgoingCall;
import com.prividor.android.calling.voip.VoipCallBroadcastReceiver;
import com.prividor.android.calling.voip.VoipCallingActivity;
import com.prividor.android.calling.voip.signaling.OutgoingCallSender;
import com.prividor.android.notifications.NotificationService;
import com.prividor.android.realtime.CallNotificationOuterClass.CallNotification;
import com.prividor.android.realtime.MessageWrapperOuterClass.MessageWrapper;
import com.prividor.android.realtime.TlsBroker;
import com.prividor.android.realtime.mqtt.MqttConnectionManager;
import com.prividor.android.signup.LoginActivity;
import com.twilio.video.VideoView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;

import app.call.video.VideoRoom;
import app.media.uri.SnapshotSavedEvent;
import app.model2.Contact;
import stubs.api.ApiServer;

/**
 * Job 39: a video or voice call from the dialer, signalled over the broker to the callee's phone, joined and hung up.
 * Jobs 38, 39: from a person's panel, opened by the conversation's title, the call button places a call (after the
 * phone permission) and the video button starts a video call.
 * Job 40: a video call from another party over the broker rings, is answered from its notification, joined and hung up;
 * one by push rings and is declined from its notification.
 * Job 41: in the video call, drawings cross the data track both ways and the screenshot button saves a picture.
 */
public class VoipCallFlowTest extends AppTestBase {

    private static final String BOB = "bob@acme.example";

    private TlsBroker broker;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @Before
    public void connect() throws Exception {
        broker = new TlsBroker();
        ApiServer.setMqtt("127.0.0.1", broker.port);
        ApiServer.addTalker(ME, "Ann", "Archer");
        ApiServer.addTalker(BOB, "Bob", "Baker");
        launch(LoginActivity.class, new Intent(app, LoginActivity.class));
        signIn(ME);
        waitUntil(() -> account().requireAccountData().getMqtt().getPort() != null);
        connectRealTime();
    }

    @After
    public void stopBroker() {
        if (bobCall != null) bobCall.endCall(); // the rooms outlive the test
        scheduler.shutdownNow();
        if (MqttConnectionManager.get() != null) MqttConnectionManager.get().reset();
        broker.stop();
    }

    @Test
    public void videoCallIsRequestedAnsweredJoinedAndHungUp() throws Exception {
        VoipCallingActivity screen = callBobFromTheDialer(0, R.id.button_decline_in_controls);
        // connected: the screen no longer says Connecting, and its hang-up control is drawn with its word
        assertFalse(texts(screen.getWindow().getDecorView()).contains(app.getString(R.string.voip_dialing_state_connecting)));
        hangUpAsDrawn(screen, R.id.button_decline_in_controls);
    }

    /** Muted in the video call: the label under the controls offers Unmute. */
    @Test
    public void videoCallMutedOffersUnmute() throws Exception {
        VoipCallingActivity screen = callBobFromTheDialer(0, R.id.button_decline_in_controls);
        screen.findViewById(R.id.button_mic).performClick();
        assertEquals(app.getString(R.string.inbox_conversation_action_unmute), texts(screen.findViewById(R.id.button_mute_text)).trim());
        screen.onHangUpClicked();
    }

    /** Job 39 by voice, its HD call chosen in the dialer: the caller's own screen offers no Answer. */
    @Test
    public void voiceCallIsRequestedAnsweredJoinedAndHungUp() throws Exception {
        hangUpAsDrawn(callBobFromTheDialer(1, R.id.button_decline), R.id.button_decline);
    }

    private void hangUpAsDrawn(VoipCallingActivity screen, int hangUp) {
        View button = screen.findViewById(hangUp);
        assertTrue(button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
        button.performClick();
        long callId = ApiServer.callsBy(ME).get(0);
        waitForRealTime(() -> "succeeded".equals(ApiServer.callStatus(callId)) && toBob.stream().anyMatch(CallNotification::hasHangUp));
    }

    /**
     * Calls Bob from the dialer (type 0 video, 1 voice): while it rings, the screen shows its hang-up control and
     * no Answer; Bob's phone answers and both sides join the call.
     */
    private VoipCallingActivity callBobFromTheDialer(int type, int hangUp) throws Exception {
        MqttClient bobPhone = broker.client("bob-phone");
        bobPhone.subscribe("talkers/" + BOB + "/notifications/callsv2/#",
                (topic, m) -> toBob.add(MessageWrapper.parseFrom(m.getPayload()).getCall()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);

        Contact bob = Contact.newBuilder(BOB).setFirstName("Bob").setLastName("Baker").setPhoneNumber("+14155550123").build();
        if (type == 0) {
            UniversalDialerActivity dialer = launch(UniversalDialerActivity.class, UniversalDialerActivity.createVideoIntent(app));
            ((VideoCallDialerFragment) dialer.getContentFragment()).createSelectionListener().onContactSelected(bob);
        } else {
            UniversalDialerActivity dialer = launch(UniversalDialerActivity.class, UniversalDialerActivity.createAudioIntent(app));
            ((CallDialerFragment) dialer.getContentFragment()).createSelectionListener().onContactSelected(bob);
            waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
            ListView methods = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
            methods.performItemClick(methods.getChildAt(0), 0, 0);
        }
        waitForRealTime(() -> !toBob.isEmpty());
        CallNotification request = toBob.get(0);
        assertEquals(type == 0 ? CallNotification.CallType.VIDEO : CallNotification.CallType.AUDIO, request.getRequest().getCallType());
        Intent screenIntent;
        do {
            screenIntent = shadowOf(app).getNextStartedActivity();
        } while (!screenIntent.getComponent().getClassName().equals(VoipCallingActivity.class.getName()));
        VoipCallingActivity screen = launch(VoipCallingActivity.class, screenIntent);
        View answerButton = screen.findViewById(R.id.button_answer);
        waitUntil(() -> screen.findViewById(hangUp).isShown());
        assertFalse(answerButton.isShown());

        // Bob's phone answers: the call's state on his side joins the room, and his accept goes over the broker
        OutgoingCall answer = new OutgoingCall(type, Contact.newBuilder(ME).build(), new VideoRoom(app), request.getCallToken(),
                new OutgoingCallSender() {
                    @Override public void sendCallAccept(String callee, String callToken) {
                        try {
                            bobPhone.publish("talkers/" + ME + "/notifications/callsv2/bob-phone", MessageWrapper.newBuilder()
                                    .setCall(CallNotification.newBuilder().setCallToken(callToken).setAccept(
                                            CallNotification.Accept.newBuilder().setClientId("bob-phone"))).build().toByteArray(), 0, false);
                        } catch (MqttException e) {
                            throw new AssertionError(e);
                        }
                    }

                    @Override public void sendCallRequest(String callToken, int callType, String callee, String caller) {
                    }

                    @Override public void sendCallHangUp(String callToken, String callee) {
                    }

                    @Override public void sendCallAcknowledge(String callToken, String callee, String acceptDeclineClientId) {
                    }
                }, "bob-phone", scheduler);
        answer.connect("bob-token");
        answer.accept();
        waitForRealTime(() -> toBob.stream().anyMatch(CallNotification::hasAcknowledge));
        answer.onReceivedAcknowledged(toBob.stream().filter(CallNotification::hasAcknowledge).findFirst().get()
                .getAcknowledge().getRecipientClientId());
        waitForRealTime(() -> screen.getCall().isConnected() && answer.isConnected());
        waitUntil(() -> true);
        return screen;
    }

    @Test
    public void personsPanelCallsAndVideoCalls() throws Exception {
        ApiServer.addServicePhoneNumber("+14155550199");
        // the number is verified before the sync that follows, whose profile refresh would otherwise write back none
        account().authorizePhoneNumber("+14155550100");
        waitUntil(() -> ApiServer.phoneCodeFor(ME) != null);
        account().verifyPhoneNumber(ApiServer.phoneCodeFor(ME));
        ConversationActivity conversation = launch(ConversationActivity.class,
                ConversationActivity.createIntent(app, synced(ApiServer.addConversation(null, ME, BOB))));
        waitUntil(() -> texts(conversation.findViewById(R.id.action_bar_conversation_title)).length() > 0);
        conversation.findViewById(R.id.action_bar_conversation_title).performClick();
        ActivityController<ActionPanelActivity> panel = Robolectric.buildActivity(ActionPanelActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        View call = panel.get().findViewById(R.id.call_button), video = panel.get().findViewById(R.id.video_button);
        assertTrue(call.isShown() && video.isShown());
        waitUntil(() -> account().requireAccountData().getPhoneNumber() != null);

        // the call: the phone permission is asked for first, then (the prompt closed) the call is placed through the server
        call.performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(panel.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        panel.pause().resume();
        assertTrue(launchNext() instanceof ConnectingContactActivity);
        waitUntil(() -> ApiServer.callsBy(ME).size() == 1);

        // the video call rings Bob's phone
        broker.client("bob-phone").subscribe("talkers/" + BOB + "/notifications/callsv2/#",
                (topic, m) -> toBob.add(MessageWrapper.parseFrom(m.getPayload()).getCall()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        video.performClick();
        waitForRealTime(() -> !toBob.isEmpty());
        assertEquals(CallNotification.CallType.VIDEO, toBob.get(0).getRequest().getCallType());
        ((VoipCallingActivity) launchNext()).onHangUpClicked();
    }

    private final List<CallNotification> toBob = new CopyOnWriteArrayList<>();
    private final List<String> bobRoom = new CopyOnWriteArrayList<>();
    private VideoRoom bobCall;

    /** Bob's phone on the broker; the signals the app sends it are in toBob. */
    private MqttClient bobPhone() throws Exception {
        MqttClient bobPhone = broker.client("bob-phone");
        // each side's signals name their sender last: the one the app called back
        bobPhone.subscribe("talkers/" + BOB + "/notifications/callsv2/" + ME,
                (topic, m) -> toBob.add(MessageWrapper.parseFrom(m.getPayload()).getCall()));
        return bobPhone;
    }

    /** Bob's side of a call's room; what it hears is in bobRoom. */
    private VideoRoom bobsRoom() {
        bobCall = new VideoRoom(app);
        bobCall.setListener((VideoRoom.CallListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VideoRoom.CallListener.class}, (proxy, method, args) -> bobRoom.add(method.getName()) ? null : null));
        return bobCall;
    }

    /** Bob's video call over the broker, answered from its notification, and both sides joined in its room. */
    private VoipCallingActivity answerVideoCallFromBob(VideoRoom bobCall) throws Exception {
        MqttClient bobPhone = bobPhone();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        String toMe = "talkers/" + ME + "/notifications/callsv2/" + BOB;
        bobPhone.publish(toMe, MessageWrapper.newBuilder().setCall(CallNotification.newBuilder().setCallToken("call-40")
                .setRequest(CallNotification.Request.newBuilder().setCallType(CallNotification.CallType.VIDEO)
                        .setDisplayName("Bob Baker"))).build().toByteArray(), 0, false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitForRealTime(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification ringing = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bob Baker", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // answered from the notification: the screen opens and the accept goes to the caller
        VoipCallingActivity screen = launch(VoipCallingActivity.class, shadowOf(ringing.actions[0].actionIntent).getSavedIntent());
        waitForRealTime(() -> toBob.stream().anyMatch(CallNotification::hasAccept));
        CallNotification accept = toBob.stream().filter(CallNotification::hasAccept).findFirst().get();
        assertEquals("call-40", accept.getCallToken());

        // Bob's phone joins the call's room and acknowledges this client; the app joins too
        bobCall.connect("bob-token", "call-40");
        bobPhone.publish(toMe, MessageWrapper.newBuilder().setCall(CallNotification.newBuilder().setCallToken("call-40")
                .setAcknowledge(CallNotification.Acknowledge.newBuilder().setRecipientClientId(accept.getAccept().getClientId())))
                .build().toByteArray(), 0, false);
        waitForRealTime(() -> screen.getCall().isConnected() && bobRoom.contains("onParticipantJoined"));
        return screen;
    }

    @Test
    public void videoCallFromBobRingsIsAnsweredJoinedAndHungUp() throws Exception {
        VoipCallingActivity screen = answerVideoCallFromBob(bobsRoom());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        screen.onHangUpClicked();
        waitForRealTime(() -> bobRoom.contains("onParticipantLeft") && toBob.stream().anyMatch(CallNotification::hasHangUp));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void videoCallPushRingsAndIsDeclinedFromTheNotification() throws Exception {
        bobPhone();
        // the push as FCM hands it to the service: on a thread of its own
        Bundle data = new Bundle();
        data.putString("action", "video_call");
        data.putString("caller", BOB);
        data.putString("call_token", "call-40p");
        data.putString("display_name", "Bob Baker");
        data.putString("timestamp", DateTime.now().toString());
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        fcm.start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitForRealTime(() -> !fcm.isAlive() && !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification ringing = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.voip_video_notification_call_from, "Bob Baker"),
                ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // declined: the caller's phone hears the hang-up of its call, and the ringing stops
        new VoipCallBroadcastReceiver().onReceive(app, shadowOf(ringing.actions[1].actionIntent).getSavedIntent());
        waitForRealTime(() -> toBob.stream().anyMatch(CallNotification::hasHangUp) && shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("call-40p", toBob.stream().filter(CallNotification::hasHangUp).findFirst().get().getCallToken());
        assertFalse(toBob.stream().anyMatch(CallNotification::hasAccept));
        assertNull(account().getCallSession().getActiveCall());
    }

    /** Hears the pictures the call saves. */
    public static class SavedPictures {
        final List<SnapshotSavedEvent> uris = new CopyOnWriteArrayList<>();

        public void onEvent(SnapshotSavedEvent saved) {
            uris.add(saved);
        }
    }

    @Test
    public void drawingsCrossTheDataTrackBothWaysAndTheScreenshotIsSaved() throws Exception {
        VideoRoom bobCall = bobsRoom();
        CollaborativeDrawingView bobDrawing = new CollaborativeDrawingView(app, null);
        bobDrawing.layout(0, 0, 600, 800);
        bobCall.setViews(new VideoView(app), new VideoView(app), bobDrawing);
        VoipCallingActivity screen = answerVideoCallFromBob(bobCall);
        CollaborativeDrawingView drawing = screen.findViewById(R.id.draw_view);
        float width = drawing.getWidth(), height = drawing.getHeight();
        assertTrue(width > 0 && height > 0);

        // Bob draws across the middle of his view: the stroke shows at the same place of this side's view
        stroke(bobDrawing, 150, 400, 450, 400);
        waitForRealTime(() -> !strokes(drawing, Color.YELLOW).isEmpty());
        assertEquals(new RectF(width / 4, height / 2, width * 3 / 4, height / 2), strokes(drawing, Color.YELLOW).get(0));

        // a stroke drawn here shows here and on Bob's view, down the middle
        stroke(drawing, width / 2, height / 4, width / 2, height * 3 / 4);
        assertEquals(1, strokes(drawing, Color.RED).size());
        waitForRealTime(() -> !strokes(bobDrawing, Color.YELLOW).isEmpty());
        assertEquals(new RectF(300, 200, 300, 600), strokes(bobDrawing, Color.YELLOW).get(0));

        // the screenshot button saves the camera's picture as a JPEG file and announces it
        SavedPictures saved = new SavedPictures();
        account().getEventBus().register(saved);
        long clicked = System.currentTimeMillis();
        screen.findViewById(R.id.button_screenshot).performClick();
        waitForRealTime(() -> !saved.uris.isEmpty());
        account().getEventBus().unregister(saved);
        assertTrue(saved.uris.get(0).getTimestamp() >= clicked);
        Bitmap picture = BitmapFactory.decodeFile(saved.uris.get(0).getUri().getPath());
        assertEquals(640, picture.getWidth());
        assertEquals(480, picture.getHeight());

        screen.onHangUpClicked();
        waitForRealTime(() -> bobRoom.contains("onParticipantLeft"));
    }

    private static void stroke(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** The bounds of the strokes that the view draws in the given colour. */
    private static List<RectF> strokes(View view, int color) {
        List<RectF> drawn = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                if (paint.getColor() == color) {
                    RectF bounds = new RectF();
                    path.computeBounds(bounds, true);
                    drawn.add(bounds);
                }
            }
        });
        return drawn;
    }
}
