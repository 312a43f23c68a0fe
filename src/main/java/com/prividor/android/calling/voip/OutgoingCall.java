/*
 * A call role that rings locally and joins the room only after its accept is acknowledged. connect
 * starts ringing and the timeout, and accept signals acceptance while ringing.
 * onReceivedAcknowledged connects the transport when the acknowledgement names this client, and
 * cancels the call when another client was chosen.
 */
package com.prividor.android.calling.voip;

import java.util.concurrent.ScheduledExecutorService;

import app.core.AppLogger;
import app.model2.Contact;
import app.call.video.VideoRoom;
import com.prividor.android.calling.voip.signaling.OutgoingCallSender;

public class OutgoingCall extends BaseCall {

  private static final String TAG = "com.prividor.android.calling.voip.e";
  private String clientId;

  public OutgoingCall(
          int callType, Contact conversation, VideoRoom videoCall, String token, OutgoingCallSender signaling,
          String clientId, ScheduledExecutorService scheduler) {
    super(callType, conversation, videoCall, signaling, scheduler);

    this.token = token;
    this.clientId = clientId;
  }

  private synchronized void sendAccept() {
    AppLogger.logInfo(TAG, "sendAccept() state=" + state);
    signaling.sendCallAccept(getConversationId(), token);
  }

  @Override
  public synchronized void onReceivedAcknowledged(String recipientId) {
    AppLogger.logInfo(TAG, "onReceivedAcknowledged() state=" + state);
    AppLogger.logInfo(TAG, "\t              _myClientId=" + clientId);
    AppLogger.logInfo(TAG, "\t notification.recipientId=" + recipientId);
    // Only the first acknowledgement is acted on; the state is set to answered before branching,
    // so both branches leave later ones ignored.
    if (state >= STATE_ANSWERED) {
      return;
    }

    state = STATE_ANSWERED;
    // With clientId "a" and recipientId "b", the call is cancelled with CANCEL_OTHER_CLIENT and
    // ends; with recipientId "a", the transport joins the room.
    if (!recipientId.equals(clientId)) {
      // Not for us.
      cancel(CANCEL_OTHER_CLIENT);
    } else {
      transport.connect(remoteUserId, token);
    }
  }

  public synchronized void connect(String userId) {
    AppLogger.logInfo(TAG, "connect() state=" + state);
    // Only a fresh call can start ringing, so a repeated connect is ignored and schedules no
    // second timeout.
    if (state != STATE_INITIALIZED) {
      return;
    }
    state = STATE_RINGING;
    remoteUserId = userId;
    scheduleTimeout();
  }

  @Override
  public synchronized void accept() {
        AppLogger.logInfo(TAG, "accept() state=" + state);
    // The state stays ringing here and changes only when onReceivedAcknowledged runs.
    if (state != STATE_RINGING) {
      return;
    }
    sendAccept();

    if (callListener != null) {
      callListener.onAccepted();
    }

    if (statusCallback != null) {
      statusCallback.onStatusCleared();
    }
  }

  @Override
  public boolean isIncoming() {
    return false;
  }
}
