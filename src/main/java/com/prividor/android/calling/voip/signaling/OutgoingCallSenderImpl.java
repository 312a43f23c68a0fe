/*
 * Bridges call signaling between a RealTimeClient and an IncomingCallListener. Each send method
 * forwards to the client and adds this instance's client id as the sender. Incoming
 * MessageResource events arrive through the EventBus registration made in the constructor. onEvent
 * reads the call notification, picks its case and calls the matching listener method. Events are
 * dropped until setListener supplies a listener, and unregister ends delivery.
 */
package com.prividor.android.calling.voip.signaling;

import com.prividor.android.realtime.CallNotificationOuterClass;
import com.prividor.android.realtime.RealTimeClient;

import app.core.AppLogger;

import app.realtime.presence.MessageResource;

import de.greenrobot.event.EventBus;

import rx.Observable;

public class OutgoingCallSenderImpl implements OutgoingCallSender {

    private static final String TAG = "com.prividor.android.calling.voip.l.c";

    private RealTimeClient realTimeClient;
    private String clientId;
    private IncomingCallListener listener;
    private EventBus eventBus;

    /**
     * Registers with the bus at once, so events can arrive before setListener is called; those are
     * logged and then dropped.
     */
    public OutgoingCallSenderImpl(RealTimeClient realTimeClient, EventBus eventBus, String clientId) {
        this.eventBus = eventBus;
        this.realTimeClient = realTimeClient;
        this.clientId = clientId;
        this.eventBus.register(this);
    }

    private String getClientId() {
        return clientId;
    }

    /**
     * Without this call the bus keeps delivering MessageResource events to this instance.
     */
    public void unregister() {
        eventBus.unregister(this);
    }

    @Override
    public void sendCallAccept(String callToken, String caller) {
        AppLogger.logDebug(TAG, "OUTGOING: ACCEPT");
        realTimeClient.sendCallAccept(callToken, getClientId(), caller);
    }

    public Observable<Boolean> waitForConnection() {
        return realTimeClient.waitForConnection();
    }

    /**
     * Called by the EventBus for each posted MessageResource; the message's conversation id is
     * what the listener receives as the caller of a request.
     */
    public void onEvent(MessageResource messageResource) {
        CallNotificationOuterClass.CallNotification call = messageResource.getMessage().getCall();

        String conversationId = messageResource.getConversationId();
        AppLogger.logInfo(TAG, "Recieved call message. notification=" + call.getNotificationCase().getNumber());

        // Checked after logging, so every received call message is logged even when no listener is
        // set.
        if (listener == null) {
            return;
        }

        // Field numbers of the notification cases
        switch (call.getNotificationCase().getNumber()) {
            // Any notification case not listed below falls through the switch and is ignored.
            case CallNotificationOuterClass.CallNotification.REQUEST_FIELD_NUMBER:
                AppLogger.logDebug(TAG, "INCOMING: REQUEST");
                CallNotificationOuterClass.CallNotification.Request callRequest = call.getRequest();
                listener.onCallRequest(callRequest.getCallType().getNumber(), call.getCallToken(), conversationId, callRequest.getDisplayName());
                break;
            case CallNotificationOuterClass.CallNotification.ACCEPT_FIELD_NUMBER:
                AppLogger.logDebug(TAG, "INCOMING: ACCEPT");
                listener.onCallAccept(call.getCallToken(), call.getAccept().getClientId());
                break;
            case CallNotificationOuterClass.CallNotification.HANG_UP_FIELD_NUMBER:
                AppLogger.logDebug(TAG, "INCOMING: HANG_UP");
                listener.onCallHangUp(call.getCallToken(), call.getHangUp().getClientId());
                break;
            case CallNotificationOuterClass.CallNotification.ACKNOWLEDGE_FIELD_NUMBER:
                AppLogger.logDebug(TAG, "INCOMING: ACKNOWLEDGE");
                // The acknowledge carries the recipient client id, which the listener gets as the
                // accepting or declining client.
                listener.onCallAcknowledge(call.getCallToken(), call.getAcknowledge().getRecipientClientId());
                break;
        }
    }

    /**
     * The last argument is forwarded to the client as the conversation id of the request.
     */
    @Override
    public void sendCallRequest(String callToken, int callType, String callee, String conversationId) {
        AppLogger.logDebug(TAG, "OUTGOING: REQUEST");

        // Type 0 sends a video request and 1 an audio request; any other value sends nothing and
        // only the debug log is written.
        switch (callType) {
            case 0:
                realTimeClient.sendVideoCallRequest(callToken, getClientId(), callee, conversationId);
                break;
            case 1:
                realTimeClient.sendAudioCallRequest(callToken, getClientId(), callee, conversationId);
                break;
        }
    }

    public Boolean isConnected() {
        return realTimeClient.isConnected();
    }

    @Override
    public void sendCallAcknowledge(String callToken, String caller, String acceptDecliningClientId) {
        AppLogger.logDebug(TAG, "OUTGOING: ACKNOWLEDGE");
        // Sends this client's id as the sender, followed by the caller and the id of the client
        // that accepted or declined.
        realTimeClient.sendCallAcknowledge(callToken, getClientId(), caller, acceptDecliningClientId);
    }

    @Override
    public void sendCallHangUp(String callToken, String callee) {
        AppLogger.logDebug(TAG, "OUTGOING: HANG_UP");
        realTimeClient.sendCallHangup(callToken, getClientId(), callee);
    }

    /**
     * Replaces any previous listener; passing null makes onEvent drop every later message.
     */
    public void setListener(IncomingCallListener listener) {
        this.listener = listener;
    }
}
