/*
 * Drives two call objects against each other with no broker: an IncomingCall named caller and an
 * OutgoingCall named callee, each with its own VideoRoom, are wired through two Link senders, so
 * each accept, acknowledge or hang-up one side sends is handed straight to the other side's
 * receive method. A Screen listener records what the caller side reports, in order. The main
 * looper is idled before the assertions, which check both sides' connected and ended states, the
 * listener's event sequence and the status written into the server Call.
 */
package com.prividor.android.calling.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prividor.android.api.Call;
import com.prividor.android.api.CallParticipant;
import com.prividor.android.calling.voip.signaling.OutgoingCallSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.call.video.VideoRoom;
import app.model2.Contact;

/**
 * Job 39/40: a one-to-one call between two sides, each with its own call state machine and room
 * connection, the signals handed across as the real-time topic would.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {

    /**
     * Handed to both calls of a test; shutdownNow after each test drops whatever is still
     * scheduled, so nothing runs on into the next test.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /** One side's signals, delivered to the call on the other side. */
    private static class Link implements OutgoingCallSender {
        final String clientId;
        /**
         * Assigned by the test only after both calls exist; every forwarding method dereferences
         * it, so a signal sent before that throws NullPointerException.
         */
        BaseCall peer;

        Link(String clientId) {
            this.clientId = clientId;
        }

        /**
         * Does nothing, so a request is never forwarded; the other side is built directly with the
         * call token instead.
         */
        @Override public void sendCallRequest(String callToken, int callType, String callee, String caller) {
        }

        @Override public void sendCallHangUp(String callToken, String callee) {
            // Names this link's own client id as the sender; the token and callee arguments are
            // ignored.
            peer.onReceivedHangup(clientId);
        }

        @Override public void sendCallAcknowledge(String callToken, String callee, String acceptDeclineClientId) {
            peer.onReceivedAcknowledged(acceptDeclineClientId);
        }

        @Override public void sendCallAccept(String callToken, String caller) {
            // The accepting side is identified by this link's client id, e.g. callee-client when
            // sent through fromCallee.
            peer.onReceivedAccepted(clientId);
        }
    }

    @After
    public void stopTimers() {
        scheduler.shutdownNow();
    }

    /** What the call screen hears. */
    private static class Screen implements BaseCall.CallListener {
        /**
         * Appended in the order the callbacks arrive; the tests compare the whole list, so an
         * extra or reordered event fails them.
         */
        final List<String> events = new ArrayList<>();

        @Override public void onAccepted() {
            events.add("accepted");
        }

        @Override public void onEnded() {
            events.add("ended");
        }

        @Override public void onDeclinedOrMissed() {
            events.add("declined");
        }

        @Override public void onFailed() {
            events.add("failed");
        }

        @Override public void onConnectedToRoom() {
            events.add("connected");
        }

        @Override public void onCancelled(int reason) {
            events.add("cancelled");
        }
    }

    private static Call serverCall() {
        CallParticipant creator = new CallParticipant();
        creator.setDisplayName("Ann Lee");
        Call call = new Call();
        // The same token the OutgoingCall side is constructed with.
        call.setToken("call-token-1");
        call.setCreator(creator);
        return call;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so work the calls queued there has run before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answeredCallJoinsBothSidesInOneRoomUntilHangUp() {
        Link fromCaller = new Link("caller-client");
        Link fromCallee = new Link("callee-client");
        IncomingCall caller = new IncomingCall(1, Contact.newBuilder("bob@example.com").build(),
                new VideoRoom(RuntimeEnvironment.getApplication()), fromCaller, scheduler);
        OutgoingCall callee = new OutgoingCall(1, Contact.newBuilder("ann@example.com").build(),
                new VideoRoom(RuntimeEnvironment.getApplication()), "call-token-1", fromCallee, "callee-client", scheduler);
        fromCaller.peer = callee;
        fromCallee.peer = caller;
        Screen callerScreen = new Screen();
        caller.setCallListener(callerScreen);
        Call call = serverCall();

        // The callee's accept goes through fromCallee to caller.onReceivedAccepted, and any
        // acknowledge goes back through fromCaller.
        caller.request(call, "twilio-token-ann");
        callee.connect("twilio-token-bob");
        callee.accept();
        idle();

        assertTrue(caller.isConnected());
        assertTrue(callee.isConnected());
        assertNotNull(call.getTwilioConversationSid());

        // The hang-up reaches the caller through fromCallee; the caller's events end accepted,
        // connected, ended.
        callee.hangUp();
        idle();
        assertTrue(caller.isEnded());
        assertTrue(callee.isEnded());
        assertEquals(Arrays.asList("accepted", "connected", "ended"), callerScreen.events);
        assertEquals(Call.CallStatus.succeeded, call.getStatus());
    }

    @Test
    public void refusedRoomEndsTheAnsweredCallAsFailed() {
        Link fromCaller = new Link("caller-client");
        Link fromCallee = new Link("callee-client");
        IncomingCall caller = new IncomingCall(0, Contact.newBuilder("bob@example.com").build(),
                new VideoRoom(RuntimeEnvironment.getApplication()), fromCaller, scheduler);
        fromCaller.peer = new OutgoingCall(0, Contact.newBuilder("ann@example.com").build(),
                new VideoRoom(RuntimeEnvironment.getApplication()), "call-token-1", fromCallee, "callee-client", scheduler);
        fromCallee.peer = caller;
        Screen callerScreen = new Screen();
        caller.setCallListener(callerScreen);
        Call call = serverCall();

        caller.request(call, "");
        // The accept is fed to the caller directly and the other side never connects its room; the
        // caller reports accepted then failed and ends without being connected.
        caller.onReceivedAccepted("callee-client");
        idle();

        assertFalse(caller.isConnected());
        assertTrue(caller.isEnded());
        assertEquals(Arrays.asList("accepted", "failed"), callerScreen.events);
        assertEquals(Call.CallStatus.failed, call.getStatus());
    }
}
