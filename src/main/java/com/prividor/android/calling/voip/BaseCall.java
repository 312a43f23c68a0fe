/*
 * Tracks one call's lifecycle as an integer state that only moves forward, from STATE_INITIALIZED
 * to STATE_ENDED. Subclasses drive the early steps and this class handles connection and teardown.
 * The VideoRoom transport reports room events through the VideoRoom.CallListener methods,
 * signaling messages arrive through the onReceived methods, and user actions come through hangUp
 * and media setters that pass straight to the transport. Every state write happens under the
 * object's monitor, which the 30-second timer also locks. Every ending goes through finishCall,
 * which marks the state ended at once and then, on the main thread, ends the transport and reports
 * the outcome to the CallListener, the Call record and the StatusCallback.
 */
package com.prividor.android.calling.voip;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.core.AppLogger;
import app.model2.Contact;
import app.call.video.VideoRoom;
import com.prividor.android.api.Call;
import com.prividor.android.calling.voip.signaling.OutgoingCallSender;
import com.twilio.video.VideoView;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BaseCall implements VideoRoom.CallListener {

    /**
     * The states are numbered in the order a call passes through them, and scheduleTimeout,
     * onDisconnected and the subclasses compare them with >= and <, so any new state must keep
     * that order.
     */
    static final int STATE_INITIALIZED = 0;
    static final int STATE_RINGING = 1;
    static final int STATE_ANSWERED = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_ENDED = 4;

    /**
     * Outcome codes for finishCall, which maps each one to a listener callback and a
     * Call.CallStatus.
     */
    static final int CALL_ENDED_USER = 0;
    static final int CALL_ENDED_DECLINED = 1;
    static final int CALL_ENDED_MISSED = 2;
    static final int CALL_ENDED_TIMEOUT = 3;
    static final int CALL_ENDED_FAILED = 4;
    static final int CALL_ENDED_CANCELLED = 5;

    /** Cancel reason: the call was acknowledged by another client. */
    static final int CANCEL_OTHER_CLIENT = 1;

    private static final String TAG = "com.prividor.android.calling.voip.h";

    protected CallListener callListener;
    protected OutgoingCallSender signaling;
    protected ScheduledExecutorService scheduler;

    private int callType;
    private Contact conversation;
    protected int state = STATE_INITIALIZED;
    protected Handler mainHandler;
    StatusCallback statusCallback;
    VideoRoom transport;
    /**
     * Call record whose status finishCall sets when it is non-null; IncomingCall.request assigns
     * it.
     */
    Call call;
    /**
     * User id handed to transport.connect; IncomingCall.request and OutgoingCall.connect set it.
     */
    String remoteUserId;
    /** Id of the participant that accepted the call. */
    String remoteId;
    /**
     * Token sent with the signaling messages; OutgoingCall takes it in its constructor, and
     * IncomingCall reads it from the Call in request.
     */
    String token;
    private boolean localVideoEnabled = true;
    /**
     * System.nanoTime value taken when the call connected, or 0 before that; getDurationSeconds
     * treats 0 as not started.
     */
    private long startTime;

    public BaseCall(
            int callType, Contact conversation, VideoRoom transport, OutgoingCallSender signaling,
            ScheduledExecutorService scheduler) {
        this.callType = callType;
        this.conversation = conversation;
        this.transport = transport;
        this.signaling = signaling;
        this.scheduler = scheduler;

        // finishCall posts its reporting here, so those listener callbacks run on the main thread
        // whatever thread ended the call.
        mainHandler = new Handler(Looper.getMainLooper());

        // Registers this call for the transport's events, so the join, leave, disconnect and
        // connect-failure callbacks below are driven by the room.
        this.transport.setListener(this);
    }

    /**
     * Moves only an answered call to connected; a join seen in any other state is ignored, so the
     * start time and these callbacks fire at most once.
     */
    private synchronized void markConnected() {
        if (state != BaseCall.STATE_ANSWERED) {
            return;
        }
        state = BaseCall.STATE_CONNECTED;
        markStartTime();
        if (callListener != null) {
            callListener.onConnectedToRoom();
        }
        if (statusCallback != null) {
            statusCallback.onConnected();
        }
    }

    private void applyLocalVideo() {
        transport.setVideoEnabled(localVideoEnabled);
    }

    public synchronized void onReceivedAcknowledged(String otherId) {
    } // Only for outgoing calls.

    public synchronized void onReceivedHangup(String senderId) {
        AppLogger.logInfo(TAG, "onReceivedHangup() state=" + getState());
        finishCall(CALL_ENDED_USER);
    }

    public synchronized void onReceivedAccepted(String otherId) {
    } // Only for incoming calls.

    /**
     * If the call has not reached STATE_CONNECTED after 30 seconds, whether still ringing or
     * answered but not yet joined, it ends with CALL_ENDED_TIMEOUT. The check holds the same lock
     * as the state changes, so a call that connects at 29 seconds is left alone.
     */
    void scheduleTimeout() {
        scheduler.schedule(new Runnable() {
                               @Override
                               public void run() {
                                   synchronized (BaseCall.this) {
                                       if (state >= STATE_CONNECTED) {
                                           // Call was connected or ended, timer was irrelevant.
                                           return;
                                       }
                                       // Call timed out!
                                       finishCall(CALL_ENDED_TIMEOUT);
                                   }
                               }
                           }, 30L,
                TimeUnit.SECONDS);
    }

    /**
     * Hook run on the main thread after a call ends as declined or timed out; subclasses override
     * it to add signaling.
     */
    protected void onCallEnded() {
    }

    public void endTransport() {
        transport.swapRenderers();
    }

    /**
     * The listener learns the reason only through onCancelled here, because CALL_ENDED_CANCELLED
     * has no case in finishCall's switch and triggers no other listener callback.
     */
    void cancel(int finalState) {
        AppLogger.logInfo(TAG,
                "cancel() reason=" + finalState + ", state=" + getState());
        if (isEnded()) {
            return;
        }

        if (callListener != null) {
            callListener.onCancelled(finalState);
        }

        finishCall(CALL_ENDED_CANCELLED);
    }

    /**
     * A connected call also counts as answered, since connecting only follows answering.
     */
    boolean isAnswered() {
        return state == STATE_ANSWERED || state == STATE_CONNECTED;
    }

    public void setCallListener(CallListener listener) {
        callListener = listener;
    }

    public void setAudioMuted(boolean shouldMute) {
        transport.setAudioMuted(shouldMute);
    }

    public void switchCamera(boolean shouldUseBackCamera) {
        transport.switchCamera(shouldUseBackCamera);
    }

    public void setSpeakerEnabled(boolean enableSpeaker) {
        transport.setSpeakerOn(enableSpeaker);
    }

    @Override
    public void onConnectFailed() {
        AppLogger.logInfo(TAG, "onConnectFailure() state=" + state);
        finishCall(CALL_ENDED_FAILED);
    }

    public synchronized void accept() {
    }

    public void refreshControls() {
        transport.setContactId(conversation.getId());
    }

    void cancelTransport() {
        transport.detachVideo();
    }

    public synchronized void hangUp() {
        AppLogger.logInfo(TAG, "end() state=" + getState());

        if (isEnded()) {
            return;
        }
        // finishCall runs before the hangup is signaled, so a second hangUp returns at the check
        // above without sending again.
        finishCall(CALL_ENDED_USER);

        sendHangup();
    }

    public String getToken() {
        return token;
    }

    public boolean isLocalVideo() {
        return localVideoEnabled;
    }

    /**
     * Whole seconds since connecting, truncated: 2.9 seconds of elapsed nanoTime reads as 2.
     * Returns 0 until markStartTime has run.
     */
    public long getDurationSeconds() {
        if (startTime == 0) {
            return 0;
        }
        return TimeUnit.SECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS);
    }

    public boolean isAudioMuted() {
        return transport.isAudioMuted();
    }

    public String getConversationId() {
        return conversation.getAddress();
    }

    public Contact getConversation() {
        return conversation;
    }

    public abstract boolean isIncoming();

    @Override
    public void onConnected() {
        Log.d(TAG, "onConnected() state=" + state);
    }

    public String getDisplayName() {
        return conversation.getDisplayName();
    }

    protected int getState() {
        return state;
    }

    public int getCallType() {
        return callType;
    }

    public boolean isBackCamera() {
        return transport.isBackCamera();
    }

    public boolean isSpeakerOn() {
        return transport.isSpeakerOn();
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    protected boolean isEnded() {
        return state == STATE_ENDED;
    }

    void sendHangup() {
        AppLogger.logInfo(TAG, "sendHangup() state=" + getState());
        signaling.sendCallHangUp(getConversationId(), token);
    }

    protected void markStartTime() {
        startTime = System.nanoTime();
    }

    public void setStatusCallback(StatusCallback callback) {
        statusCallback = callback;
    }

    @Override
    public void onParticipantJoined() {
        AppLogger.logInfo(TAG, "onParticipantConnected() state=" + state);

        markConnected();
    }

    public void setLocalVideo(boolean localVideos) {
        localVideoEnabled = localVideos;
        applyLocalVideo();
    }

    @Override
    public void onDisconnected() {
        AppLogger.logInfo(TAG, "onDisconnected() state=" + state);
        // A disconnect after the room was joined is a normal ending, and one before it is a
        // failure; losing the room while still STATE_ANSWERED reports CALL_ENDED_FAILED.
        finishCall(
                state >= BaseCall.STATE_CONNECTED ? BaseCall.CALL_ENDED_USER
                        : BaseCall.CALL_ENDED_FAILED);
    }

    /**
     * Only the first call takes effect: it marks the state ended under the lock, so endings racing
     * from the timer, signaling and transport all return at the check. The reporting below runs
     * later on the main thread.
     */
    synchronized void finishCall(final int result) {
        if (state == STATE_ENDED) {
            // Already ended.
            return;
        }

        state = STATE_ENDED;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                transport.endCall();
                // Outcomes without their own status, CALL_ENDED_USER included, keep succeeded.
                // Declined and timed-out calls also run onCallEnded; a local miss and a failure do
                // not.
                Call.CallStatus status = Call.CallStatus.succeeded;

                switch (result) {
                    case CALL_ENDED_USER:
                        if (callListener != null) {
                            callListener.onEnded();
                        }
                        break;
                    case CALL_ENDED_DECLINED:
                        status = Call.CallStatus.declined;
                        if (callListener != null) {
                            callListener.onDeclinedOrMissed();
                        }
                        onCallEnded();
                        break;
                    case CALL_ENDED_MISSED:
                        status = Call.CallStatus.missed;
                        if (callListener != null) {
                            callListener.onEnded();
                        }
                        break;
                    case CALL_ENDED_TIMEOUT:
                        status = Call.CallStatus.missed;
                        if (callListener != null) {
                            callListener.onDeclinedOrMissed();
                        }
                        onCallEnded();
                        break;
                    case CALL_ENDED_FAILED:
                        status = Call.CallStatus.failed;
                        if (callListener != null) {
                            callListener.onFailed();
                        }
                        break;
                }
                if (call != null) {
                    call.setStatus(status);
                }
                // The status callback is told even when call is null, and receives that same
                // object.
                if (statusCallback != null) {
                    statusCallback.onCallUpdated(call);
                }
            }
        });
    }

    @Override
    public void onFirstFrame() {
    }

    @Override
    public void onParticipantLeft() {
        AppLogger.logInfo(TAG, "onParticipantConnected() state=" + state);

        finishCall(CALL_ENDED_USER);
    }

    void setVideoViews(VideoView localView, VideoView remoteView, CollaborativeDrawingView view) {
        transport.setViews(localView, remoteView, view);
    }

    /**
     * onCallUpdated comes from finishCall, onConnected from markConnected, and onStatusCleared
     * from OutgoingCall.accept.
     */
    interface StatusCallback {
        void onCallUpdated(Call call);

        void onConnected();

        void onStatusCleared();
    }

    /**
     * onEnded, onDeclinedOrMissed and onFailed arrive from finishCall on the main thread; the
     * others are called directly on whichever thread triggered them.
     */
    public interface CallListener {

        void onAccepted();

        void onEnded();

        void onDeclinedOrMissed();

        void onFailed();

        void onConnectedToRoom();

        void onCancelled(int reason);
    }
}
