/*
 * A call role that opens by sending a call request and then waits for another participant to
 * accept. request stores the Call record and token, starts the timeout and signals the request.
 * onReceivedAccepted connects the transport and acknowledges the accepting participant, whose id
 * later filters hangups. Declines and timeouts send a hangup through onCallEnded, and a local
 * hang-up before connection is reported as missed.
 */
package com.prividor.android.calling.voip;

import com.prividor.android.api.Call;

import java.util.concurrent.ScheduledExecutorService;

import app.core.AppLogger;
import app.model2.Contact;
import app.call.video.VideoRoom;
import com.prividor.android.calling.voip.signaling.OutgoingCallSender;

class IncomingCall extends BaseCall {

    private static final String TAG = "com.prividor.android.calling.voip.f";

    private String callerName;

    IncomingCall(
            int callType, Contact conversation, VideoRoom videoCall, OutgoingCallSender signaling,
            ScheduledExecutorService scheduler) {
        super(callType, conversation, videoCall, signaling, scheduler);
    }

    private void sendAcknowledge() {
        signaling.sendCallAcknowledge(getConversationId(), token, remoteId);
    }

    private void sendRequest() {
        signaling.sendCallRequest(getConversationId(), getCallType(), token, callerName);
    }

    /**
     * Only the first request is acted on; the token and caller name are read from the Call record,
     * so it must be non-null.
     */
    public synchronized void request(Call notification, String recipientId) {
        AppLogger.logInfo(TAG, "request() state=" + state);
        if (state != STATE_INITIALIZED) {
            return;
        }

        state = STATE_RINGING;
        call = notification;
        callerName = call.getCreator().getDisplayName();
        token = call.getToken();
        remoteUserId = recipientId;

        // The timer starts before the request is sent, so a request that gets no reply still ends
        // after 30 seconds.
        scheduleTimeout();

        sendRequest();
    }

    @Override
    public synchronized void onReceivedHangup(String senderId) {
        AppLogger.logInfo(TAG, "onReceivedHangup() state=" + getState());
        // Once answered, hangups from anyone but the acceptor are ignored; before that, any hangup
        // ends the call as declined, which also sends this side's hangup through onCallEnded.
        if (state >= STATE_ANSWERED) {
            if (!senderId.equals(remoteId)) {
                return;
            }
            finishCall(CALL_ENDED_USER);
        } else {
            // Hung up before the call was answered.
            finishCall(CALL_ENDED_DECLINED);
        }
    }

    @Override
    public synchronized void hangUp() {
        AppLogger.logInfo(TAG, "end() state=" + getState());

        if (isEnded()) {
            return;
        }

        // Hanging up before connecting counts as missed, which runs no onCallEnded, so the hangup
        // below is sent only once.
        if (state < STATE_CONNECTED) {
            finishCall(CALL_ENDED_MISSED);
        } else {
            finishCall(CALL_ENDED_USER);
        }
        sendHangup();
    }

    @Override
    public void onConnected() {
        AppLogger.logInfo(TAG, "onConnected() state=" + state);
        // Relies on call having been set by request.
        call.setTwilioConversationSid(transport.getRoomSid());
    }

    @Override
    protected void onCallEnded() {
        // Let the other side know the call is over.
        sendHangup();
    }

    @Override
    public synchronized void onReceivedAccepted(String acceptorId) {
        AppLogger.logInfo(TAG, "onReceivedAccepted() state=" + state);
        // Only the first acceptance while ringing is acted on; later ones return here.
        if (state != STATE_RINGING) {
            return;
        }

        state = STATE_ANSWERED;
        transport.connect(remoteUserId, token);
        // Must be set before sendAcknowledge, which sends this id; OutgoingCall compares it with
        // its own client id to decide whether to join or cancel.
        remoteId = acceptorId;
        sendAcknowledge();

        if (callListener != null) {
            callListener.onAccepted();
        }
    }

    @Override
    public boolean isIncoming() {
        return true;
    }
}
