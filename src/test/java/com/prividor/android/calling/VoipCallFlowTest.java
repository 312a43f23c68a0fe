package com.prividor.android.calling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.prividor.android.AppTestBase;
import com.prividor.android.calling.voip.OutgoingCall;
import com.prividor.android.calling.voip.VoipCallingActivity;
import com.prividor.android.calling.voip.signaling.OutgoingCallSender;
import com.prividor.android.realtime.CallNotificationOuterClass.CallNotification;
import com.prividor.android.realtime.MessageWrapperOuterClass.MessageWrapper;
import com.prividor.android.realtime.TlsBroker;
import com.prividor.android.realtime.mqtt.MqttWorkerJobIntentService;
import com.prividor.android.signup.LoginActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.call.video.VideoCall2;
import app.model2.Contact;
import stubs.api.ApiServer;

/** Job 39: a video call from the dialer, signalled over the broker to the callee's phone, joined and hung up. */
public class VoipCallFlowTest extends AppTestBase {

    private static final String BOB = "bob@acme.example";

    /** The worker service's own handler, as its thread would call it. */
    private static final Method HANDLE;

    static {
        try {
            HANDLE = MqttWorkerJobIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            HANDLE.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    private TlsBroker broker;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();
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
        // what the real-time connect job that sign-in scheduled runs
        Thread jobThread = new Thread(() -> account().connectRealTime());
        jobThread.start();
        waitFor(() -> !jobThread.isAlive() && account().isRealTimeConnected());
    }

    @After
    public void stopBroker() {
        worker.shutdownNow();
        scheduler.shutdownNow();
        broker.stop();
    }

    /** Hands the worker intents the app started to its real-time worker service, until the condition holds. */
    private void waitFor(BooleanSupplier condition) {
        waitUntil(() -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (!intent.getComponent().getClassName().equals(MqttWorkerJobIntentService.class.getName())) continue;
                MqttWorkerJobIntentService service = Robolectric.buildService(MqttWorkerJobIntentService.class, intent).create().get();
                Intent work = intent;
                pending.incrementAndGet();
                worker.execute(() -> {
                    try {
                        HANDLE.invoke(service, work);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    } finally {
                        pending.decrementAndGet();
                    }
                });
            }
            return pending.get() == 0 && condition.getAsBoolean();
        });
    }

    @Test
    public void videoCallIsRequestedAnsweredJoinedAndHungUp() throws Exception {
        List<CallNotification> toBob = new CopyOnWriteArrayList<>();
        MqttClient bobPhone = broker.client("bob-phone");
        bobPhone.subscribe("talkers/" + BOB + "/notifications/callsv2/#",
                (topic, m) -> toBob.add(MessageWrapper.parseFrom(m.getPayload()).getCall()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);

        UniversalDialerActivity dialer = launch(UniversalDialerActivity.class, UniversalDialerActivity.createVideoIntent(app));
        ((VideoCallDialerFragment) dialer.getContentFragment()).createSelectionListener()
                .onContactSelected(Contact.newBuilder(BOB).setFirstName("Bob").setLastName("Baker").build());
        waitFor(() -> !toBob.isEmpty());
        CallNotification request = toBob.get(0);
        assertEquals(CallNotification.CallType.VIDEO, request.getRequest().getCallType());
        long callId = ApiServer.callsBy(ME).get(0);
        Intent screenIntent;
        do {
            screenIntent = shadowOf(app).getNextStartedActivity();
        } while (!screenIntent.getComponent().getClassName().equals(VoipCallingActivity.class.getName()));
        VoipCallingActivity screen = launch(VoipCallingActivity.class, screenIntent);

        // Bob's phone answers: the call's state on his side joins the room, and his accept goes over the broker
        OutgoingCall answer = new OutgoingCall(0, Contact.newBuilder(ME).build(), new VideoCall2(app), request.getCallToken(),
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
        answer.connect2("bob-token");
        answer.accept2();
        waitFor(() -> toBob.stream().anyMatch(CallNotification::hasAcknowledge));
        answer.onReceivedAcknowledged2(toBob.stream().filter(CallNotification::hasAcknowledge).findFirst().get()
                .getAcknowledge().getRecipientClientId());
        waitFor(() -> screen.getCall().isConnected() && answer.isConnected());

        screen.onHangUpClicked();
        waitFor(() -> "succeeded".equals(ApiServer.callStatus(callId)));
        assertTrue(toBob.stream().anyMatch(CallNotification::hasHangUp));
    }
}
