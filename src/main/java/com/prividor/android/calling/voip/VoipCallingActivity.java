/*
 * Shows the call held by the account's call session. onCreate takes the active call, registers
 * itself as its listener and adds the audio or video fragment for the call type. The fragment's
 * control callbacks go straight to the call. The call's events come back through the listener
 * methods, which update the fragment on the UI thread and, once the call is over, close the screen
 * after a delay. onDestroy removes the listener so the call no longer reaches a finished screen.
 */
package com.prividor.android.calling.voip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AccountManager;
import app.model2.ConversationInfo;

import com.prividor.android.conversation.ConversationActivity;

/**
 * The screen of the current one-to-one call: an audio or a video call fragment, whose controls act
 * on the call, and which shows the call's progress until it ends.
 */
public class VoipCallingActivity extends AppCompatActivity implements CallControlsListener, BaseCall.CallListener {

    private static final String EXTRA_ACCEPT = "acceptCall";
    /**
     * Pause between showing the ended state and finishing the activity.
     */
    private static final long CLOSE_DELAY_MS = 2000;

    private BaseCall call;

    public static Intent createIntent(Context context) {
        // NEW_TASK lets a notification or receiver context start the screen. SINGLE_TOP makes a
        // second start reuse the open screen and deliver the intent to onNewIntent.
        return new Intent(context, VoipCallingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Opens the screen and answers the ringing call. */
    public static Intent createAcceptIntent(Context context) {
        return createIntent(context).putExtra(EXTRA_ACCEPT, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so getCall already returns the call while restored fragments
        // are being re-attached.
        call = AccountManager.getInstance().getCallSession().getActiveCall();
        super.onCreate(savedInstanceState);
        // With no active call the screen closes at once and never registers as a listener;
        // onDestroy then skips the listener removal because call is null.
        if (call == null) {
            finish();
            return;
        }
        call.setCallListener(this);
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a second call fragment.
        if (savedInstanceState == null) {
            boolean accept = getIntent().getBooleanExtra(EXTRA_ACCEPT, false);
            // Call type 1 gets the audio fragment with local video turned off; any other type gets
            // the video fragment. Either one is told whether to answer straight away.
            if (call.getCallType() == 1) {
                call.setLocalVideo(false);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, call.getCallType() == 1 ? AudioCallFragment.newInstance(accept) : VideoCallFragment.newInstance(accept))
                    .commit();
        }
    }

    /** The answer action of the call notification, while this screen is open. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent carrying the accept extra answers; a plain createIntent delivered to the
        // open screen does nothing here.
        if (call != null && intent.getBooleanExtra(EXTRA_ACCEPT, false)) {
            call.accept();
        }
    }

    @Override
    protected void onDestroy() {
        if (call != null) {
            call.setCallListener(null);
        }
        super.onDestroy();
    }

    private VoipCallFragment getCallFragment() {
        // The fragment is added to android.R.id.content in onCreate; this is null before that
        // transaction commits.
        return (VoipCallFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Shows the end of the call, then closes the screen. */
    private void showEnded() {
        // The call's callbacks may arrive off the main thread, so the fragment is touched only on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the fragment update when the fragment is missing or its view is already
                // destroyed, but the delayed finish below still runs.
                if (getCallFragment() != null && getCallFragment().getView() != null) {
                    getCallFragment().onCallCancelled();
                }
                // Posted on the decor view so the activity finishes CLOSE_DELAY_MS (2000 ms) after
                // the ended state is shown.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, CLOSE_DELAY_MS);
            }
        });
    }

    @Override
    public BaseCall getCall() {
        return call;
    }

    @Override
    public void onAnswerClicked() {
        // The answer button and the fragment's accept callback both accept the same call.
        call.accept();
    }

    @Override
    public void onCallAccepted() {
        call.accept();
    }

    @Override
    public void onHangUpClicked() {
        call.hangUp();
    }

    @Override
    public void getControlsState() {
        call.hangUp();
    }

    @Override
    public void onCameraToggled(boolean on) {
        call.switchCamera(on);
    }

    @Override
    public void onVideoToggled(boolean on) {
        call.setLocalVideo(on);
    }

    @Override
    public void onMicrophoneToggled(boolean on) {
        call.setAudioMuted(on);
    }

    @Override
    public void onSpeakerToggled(boolean on) {
        call.setSpeakerEnabled(on);
    }

    @Override
    public void onScreenShareToggled() {
        call.transport.takeScreenshot();
    }

    @Override
    public void thumbnailTouched() {
        call.endTransport();
    }

    /** Opens the conversation with the other participant. */
    @Override
    public void onFlipCameraClicked() {
        ConversationInfo conversation = AccountManager.getInstance().requireAccountData().getConversationForTalker(call.getConversation().getId());
        if (conversation != null) {
            startActivity(ConversationActivity.createIntent(this, conversation));
        }
    }

    @Override
    public void onAccepted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getCallFragment() != null && getCallFragment().getView() != null) {
                    getCallFragment().onCallRejected();
                }
            }
        });
    }

    @Override
    public void onConnectedToRoom() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getCallFragment() != null && getCallFragment().getView() != null) {
                    // Joining the room is the point at which the fragment is told that the call
                    // was answered.
                    getCallFragment().onCallAnswered();
                }
            }
        });
    }

    /**
     * Ended, declined or missed, failed and cancelled all lead to the same ended display and
     * delayed close; the cancel reason is not used.
     */
    @Override
    public void onEnded() {
        showEnded();
    }

    @Override
    public void onDeclinedOrMissed() {
        showEnded();
    }

    @Override
    public void onFailed() {
        showEnded();
    }

    @Override
    public void onCancelled(int reason) {
        showEnded();
    }
}
