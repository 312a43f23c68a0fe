/*
 * Drives the video-call screen: ButterKnife binds the layout's views to fields, and each state
 * method shows or hides groups of them to match the call held by getCallHandler(). On resume,
 * refreshCallState is posted to the view; it syncs toggles, overlays and video sinks, then picks
 * one state method from the handler's flags. Button handlers forward to controlsListener and then
 * update local visuals. callState is written by the state methods and read by updateOverlays.
 * Event-bus delivery runs only between registration in onResume and unregistration in onPause, and
 * refreshes the chat button or toggles the auto-hidden controls.
 */
package com.prividor.android.calling.voip;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.core.AccountManager;
import app.cache.query.ConversationStore;
import app.model.ConversationSyncedEvent;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.util.AvatarBinder;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.widget.EllipsisTextView;
import com.twilio.video.VideoView;

public class VideoCallFragment extends VoipCallFragment {

    public static final String TAG = VideoCallFragment.class.getName();

    private Unbinder unbinder;
    @BindView(R.id.button_answer)
    ImageButton answerButton;

    @BindView(R.id.draw_view)
    CollaborativeDrawingView primaryDrawView;

    @BindView(R.id.local_video)
    VideoView localVideo;

    @BindView(R.id.participant_video)
    VideoView participantVideo;

    @BindView(R.id.participant_avatar_text)
    TextView participantAvatarText;

    @BindView(R.id.top_call_info_text)
    LinearLayout topCallInfoLayout;

    @BindView(R.id.top_call_state_text)
    EllipsisTextView topCallStateText;

    @BindView(R.id.top_participant_name_text)
    TextView topParticipantNameText;
    @BindView(R.id.video_call_container)
    RelativeLayout videoCallContainer;

    @BindView(R.id.avatar_image)
    ImageView avatarImage;

    @BindView(R.id.avatar_text)
    TextView avatarText;

    @BindView(R.id.participant_name_text)
    TextView participantNameText;

    @BindView(R.id.call_state_text)
    EllipsisTextView callStateText;

    @BindView(R.id.button_camera)
    ToggleButton cameraButton;

    @BindView(R.id.button_chat)
    ImageButton chatButton;

    @BindView(R.id.button_screenshot)
    ImageButton screenShotButton;

    @BindView(R.id.collapse_layout)
    ViewGroup collapseControls;

    @BindView(R.id.button_decline)
    ImageButton declineButton;

    @BindView(R.id.end_call_controls_layout)
    LinearLayout controlsDeclineLayout;

    @BindView(R.id.button_screenshot_layout)
    LinearLayout controlsScreenshotLayout;

    @BindView(R.id.button_decline_in_controls)
    Button controlsEndButton;

    @BindView(R.id.button_flip)
    ToggleButton flipButton;

    @BindView(R.id.button_mic)
    ToggleButton micButton;

    @BindView(R.id.button_mute_text)
    TextView muteButtonText;

    @BindView(R.id.controls)
    ViewGroup controls;

    @BindView(R.id.incoming_call_controls)
    RelativeLayout incomingCallControls;

    @BindView(R.id.mic_overlay)
    AppCompatImageView micOverlay;

    @BindView(R.id.video_cam_overlay)
    AppCompatImageView videoCamOverlay;

    @BindView(R.id.preview_container)
    FrameLayout previewContainer;

    @BindView(R.id.call_ended_text)
    TextView callEndedText;

    @BindView(R.id.call_ended_time)
    TextView callEndedTimeText;

    @BindView(R.id.call_info)
    LinearLayout callInfo;

    /**
     * Set from the fragment arguments; while true, acceptPendingIncomingCall answers the call once
     * and clears it. getCancelPlayer sets it again.
     */
    private boolean acceptIncomingCall = false;
    /**
     * Keeps the launch-time answer request after acceptIncomingCall is cleared, so
     * refreshCallState can still route to onCallRejected.
     */
    private boolean acceptOnStart = false;

    /**
     * Owns showing and hiding of the end-call row and the controls bar; built in onCreateView, so
     * touch and pause handlers assume the view exists.
     */
    private ControlsAutoHider callControls;

    /**
     * The argument key must match the one read in onCreateView, or getBoolean there silently
     * yields false.
     */
    public static VideoCallFragment newInstance(boolean shouldAcceptIncomingCall) {

        VideoCallFragment videoCallFragment = new VideoCallFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("shouldAcceptIncomingCall", shouldAcceptIncomingCall);

        videoCallFragment.setArguments(bundle);

        return videoCallFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // getArguments() is assumed non-null, so the fragment must be created through newInstance.
        acceptIncomingCall = getArguments().getBoolean("shouldAcceptIncomingCall");
        acceptOnStart = acceptIncomingCall;

        // With permission already granted the call may be answered before the layout exists;
        // without it, the request below runs instead.
        if (hasVoipPermission()) {
            acceptPendingIncomingCall();
        }

        View view = inflater.inflate(R.layout.fragment_voip_video, container, false);
        unbinder = ButterKnife.bind(this, view);

        acceptIncomingCall = getArguments().getBoolean("shouldAcceptIncomingCall");
        acceptOnStart = acceptIncomingCall;

        if (hasVoipPermission()) {
            resetVideoState();

        } else if (acceptIncomingCall) {
            requestDialPermission();
        }

        // Created after binding because it receives the bound layouts.
        callControls = new ControlsAutoHider(getContext(), controlsDeclineLayout, controls);

        return view;
    }

    /**
     * Clearing the flag after accept() keeps repeated calls from this method from answering twice.
     */
    private void acceptPendingIncomingCall() {
        if (acceptIncomingCall) {
            getCallHandler().accept();
            acceptIncomingCall = false;
        }
    }

    @Override
    protected void exitCallAudioMode() {
        super.exitCallAudioMode();
    }

    // Shrinks the control buttons on narrow, low-density screens.
    private void updateButtonSizes() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads display metrics through the account manager's context, not the fragment's, so this
        // works even before the fragment is attached.
        WindowManager wm = (WindowManager) AccountManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        if (metrics.xdpi > 360) {
            return;
        }
        int margins = (int) ((metrics.xdpi - 170) / 6);
        if (margins > 24) {
            return;
        }

        int buttonSize = (int) (40 * metrics.density);
        margins = (int) (margins * metrics.density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        params.setMargins(margins, 0, margins, 0);
        micButton.setLayoutParams(params);
        cameraButton.setLayoutParams(params);
        controlsEndButton.setLayoutParams(params);
    }

    /**
     * Only sets toggles to checked, never unchecks them, so a toggle already checked stays checked
     * even if the handler state has changed. A checked camera toggle means local video is off.
     */
    private void syncToggleStates() {
        if (getCallHandler().isAudioMuted()) {
            micButton.setChecked(true);
        }

        if (getCallHandler().isBackCamera()) {
            flipButton.setChecked(true);
        }

        if (!getCallHandler().isLocalVideo()) {
            cameraButton.setChecked(true);
        }
    }

    /**
     * Both overlays are hidden first so that any state other than connected leaves them hidden;
     * when connected they mirror the mic and camera toggles.
     */
    private void updateOverlays() {
        micOverlay.setVisibility(View.GONE);
        videoCamOverlay.setVisibility(View.GONE);

        if (callState != BaseCall.STATE_CONNECTED) return;

        micOverlay.setVisibility(micButton.isChecked() ? View.VISIBLE : View.GONE);
        videoCamOverlay.setVisibility(cameraButton.isChecked() ? View.VISIBLE : View.GONE);
        // The chat button is refreshed only in the connected state, because of the early return
        // above.
        updateChatButton();
    }


    /**
     * Hands the three bound views to the call handler as render targets; skipped without
     * permission or without a call.
     */
    private void updateVideoViews() {
        if (!hasVoipPermission()) {
            return;
        }

        if (getCallHandler() == null) {
            return;
        }
        getCallHandler().setVideoViews(localVideo, participantVideo, primaryDrawView);
    }

    /**
     * Draws initials or image for the call's conversation into the large avatar, which
     * onCallCancelled then makes visible.
     */
    private void updateAvatar() {
        AvatarBinder.bindAvatar(
                avatarText,
                avatarImage,
                getCallHandler().getConversation()
        );
    }

    /**
     * Hides the answer and decline row when the call is already being accepted automatically.
     */
    private void showIncomingState() {
        controlsDeclineLayout.setVisibility(View.GONE);
        callStateText.setBaseText(getString(R.string.voip_dialing_state_receiving));
        callStateText.setAnimating(false);

        if (acceptIncomingCall) {
            incomingCallControls.setVisibility(View.GONE);
        } else {
            incomingCallControls.setVisibility(View.VISIBLE);
        }

        enterCallAudioMode();
    }

    private void showRingingState() {
        controlsDeclineLayout.setVisibility(View.VISIBLE);
        // callState is set here so updateOverlays keeps both overlays hidden during this state.
        callState = BaseCall.STATE_RINGING;
        incomingCallControls.setVisibility(View.GONE);
        callInfo.setVisibility(View.GONE);
        topCallStateText.setBaseText(getString(R.string.voip_dialing_state_ringing));
        topCallStateText.setAnimating(true);
        showControls(false);

        enterCallAudioMode();
    }

    private void updateParticipantLabels() {
        // The null checks cover calls after onDestroyView, when ButterKnife has unbound the
        // fields.
        if (participantNameText != null) {
            participantNameText.setVisibility(View.VISIBLE);
            participantNameText.setText(getCallHandler().getDisplayName());
            topParticipantNameText.setVisibility(View.VISIBLE);
            topParticipantNameText.setText(getCallHandler().getDisplayName());
        }

        if (participantAvatarText != null) {
            participantAvatarText.setVisibility(View.VISIBLE);
            if (getCallHandler().getConversation() != null) {
                participantAvatarText.setText(getCallHandler().getConversation().getInitials());
            }
        }
    }

    /**
     * Order matters: toggles are synced before updateOverlays reads them. In the dispatch below
     * the first true check wins, so a connected call never reaches the ended or incoming branches.
     */
    private void refreshCallState() {
        if (getCallHandler() == null) return;

        updateButtonSizes();
        updateParticipantLabels();
        syncToggleStates();
        updateOverlays();
        updateVideoViews();

        if (getCallHandler().isConnected()) {
            onCallAnswered();
        } else if (getCallHandler().isEnded()) {
            onCallCancelled();
        } else if (getCallHandler().isAnswered() || acceptOnStart) {
            onCallRejected();
        } else if (getCallHandler().isIncoming()) {
            showRingingState();
        } else {
            showIncomingState();
        }
    }

    /**
     * Answers a pending incoming call, if flagged, and then points the handler's video output at
     * this fragment's views.
     */
    private void resetVideoState() {
        acceptPendingIncomingCall();
        updateVideoViews();
    }

    @Override
    public void onVideoPermissionModalDone() {
        if (getCallHandler() != null) {
            // Cancels the call with the value 0 once the permission dialog is dismissed.
            getCallHandler().cancel(0);
        }
    }

    @Override
    public void startVoipCall() {
        if (getCallHandler() == null) {
            return;
        }
        resetVideoState();
    }

    @Override
    public void onPause() {
        // Audio mode is left and transport cancelled before super.onPause; the connected controls
        // are hidden so they are not left showing on return.
        exitCallAudioMode();
        if (getCallHandler() != null) {
            getCallHandler().cancelTransport();
            if (getCallHandler().isConnected()) {
                callControls.hideControls();
            }
        }
        super.onPause();
        // Pairs with the registration in onResume so bus events do not reach a paused fragment.
        AccountManager.getInstance().getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getCallHandler() == null) return;

        View view = getView();
        if (view != null) {
            // Posting runs the refresh later from the view's queue, after this resume pass;
            // onCallAnswered reads the view's width and height.
            view.post(new Runnable() {
                @Override
                public void run() {
                    refreshCallState();
                }
            });
        }
        AccountManager.getInstance().getEventBus().register(this);
    }

    @Override
    public void onCallAnswered() {
        // Returns early once views are unbound, because the handler may report state after
        // onDestroyView.
        if (controlsDeclineLayout == null) return;

        controlsDeclineLayout.setVisibility(View.VISIBLE);
        callState = BaseCall.STATE_CONNECTED;
        callInfo.setVisibility(View.GONE);
        topCallInfoLayout.setVisibility(View.INVISIBLE);
        updateOverlays();

        View view = getView();
        if (view != null) {
            // The preview is a fifth of the screen in each dimension. Example: a 1080x1920 view
            // gives 216x384 px, offset by raw pixel margins of 20 left and 84 top.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    view.getWidth() / 5, view.getHeight() / 5);
            params.setMargins(20, 84, 0, 0);
            previewContainer.setLayoutParams(params);
            previewContainer.requestLayout();
        }

        exitCallAudioMode();
        showControls(true);
        // The controls are shown first, then hidden automatically after the auto-hider's delay.
        callControls.scheduleHide();
    }

    @Override
    public void onCallRejected() {
        if (controlsDeclineLayout == null) return;

        controlsDeclineLayout.setVisibility(View.VISIBLE);
        // Puts the UI in the connecting state: animated top text, answer row hidden, controls
        // shown without chat.
        callState = BaseCall.STATE_ANSWERED;
        callInfo.setVisibility(View.GONE);
        topCallStateText.setBaseText(getString(R.string.voip_dialing_state_connecting));
        topCallStateText.setAnimating(true);
        incomingCallControls.setVisibility(View.GONE);
        showControls(false);
        exitCallAudioMode();
    }

    @Override
    public void onCallCancelled() {
        callState = BaseCall.STATE_ENDED;
        updateAvatar();
        callStateText.setAnimating(false);
        // Duration is shown only when positive. For example, 75 seconds formats as 01:15 and 3725
        // seconds as 1:02:05.
        if (getCallHandler() != null && getCallHandler().getDurationSeconds() > 0) {
            callEndedTimeText.setText(DateUtils.formatElapsedTime(getCallHandler().getDurationSeconds()));
            callEndedTimeText.setVisibility(View.VISIBLE);
        }
        // Switches the screen to the ended panel: avatar, name and ended text shown, all call
        // controls and both videos hidden.
        avatarImage.setVisibility(View.VISIBLE);
        avatarText.setVisibility(View.VISIBLE);
        participantNameText.setVisibility(View.VISIBLE);
        callEndedText.setVisibility(View.VISIBLE);
        callEndedTimeText.setVisibility(getCallHandler() != null && getCallHandler().getDurationSeconds() > 0 ? View.VISIBLE : View.GONE);
        callInfo.setVisibility(View.GONE);
        callStateText.setVisibility(View.GONE);
        controlsDeclineLayout.setVisibility(View.GONE);
        controls.setVisibility(View.GONE);
        incomingCallControls.setVisibility(View.GONE);
        previewContainer.setVisibility(View.GONE);
        participantVideo.setVisibility(View.GONE);
        exitCallAudioMode();

        playCancelSound();
    }

    /**
     * Re-arms automatic answering and asks for permission, so a later acceptPendingIncomingCall
     * answers the call.
     */
    public void getCancelPlayer() {
        acceptIncomingCall = true;
        requestDialPermission();
    }

    @OnClick(R.id.button_answer)
    public void onAnswerClick() {
        Log.d(TAG, "onAnswerClick");
        controlsListener.onCallAccepted();
        onCallRejected();
    }

    @OnClick(R.id.button_camera)
    public void onCameraClick() {
        Log.d(TAG, "onCameraClick");
        // The toggle's checked state means camera off, so its negation is passed as the enable
        // flag.
        controlsListener.onVideoToggled(!cameraButton.isChecked());
        updateOverlays();
    }

    @OnClick(R.id.button_chat)
    public void onChatClicked() {
        Log.d(TAG, "onChatClick");
        controlsListener.onFlipCameraClicked();
    }

    @OnClick(R.id.button_decline)
    public void onDeclineClick() {
        Log.d(TAG, "onDeclineClick");
        controlsListener.getControlsState();
    }

    @OnClick(R.id.button_decline_in_controls)
    public void onDeclineClickInControls() {
        Log.d(TAG, "onDeclineClickInControls");
        controlsListener.getControlsState();
    }

    /**
     * Bus handler for this event type, delivered on the main thread while registered; it shows or
     * hides the controls like a tap on the video.
     */
    public void onEventMainThread(VoipConfig choiceDialogEndedEvent) {
        Log.d(TAG, "onParticipantVideoTouched");
        callControls.toggleControls();
    }

    @OnClick(R.id.button_flip)
    public void onFlipClick() {
        Log.d(TAG, "onFlipClick + flipButton.isChecked()" + flipButton.isChecked());
        controlsListener.onCameraToggled(flipButton.isChecked());
    }

    @OnClick(R.id.button_mic)
    public void onMicClick() {
        Log.d(TAG, "onMicClick");
        controlsListener.onMicrophoneToggled(micButton.isChecked());

        // The label shows the next action: a checked (muted) mic offers unmute.
        if (micButton.isChecked()) {
            muteButtonText.setText(getString(R.string.inbox_conversation_action_unmute));
        } else {
            muteButtonText.setText(getString(R.string.inbox_conversation_action_mute));
        }
        updateOverlays();
    }

    @OnTouch(R.id.participant_video)
    public boolean onParticipantVideoClicked(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "onParticipantVideoTouched");
            callControls.toggleControls();
        }

        return false;
    }

    @OnClick(R.id.button_screenshot)
    public void onScreenShotClick() {
        Log.d(TAG, "onScreenShotClick");
        controlsListener.onScreenShareToggled();
    }

    @OnTouch(R.id.preview_container)
    public void onThumbnailTouched(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "onThumbnailTouch");
            controlsListener.thumbnailTouched();
        }
    }

    /**
     * With false, the chat button and screenshot enabled state are left as they were; only true
     * turns them on.
     */
    public void showControls(boolean isCallAnswered) {
        incomingCallControls.setVisibility(View.GONE);
        controls.setVisibility(View.VISIBLE);
        collapseControls.setVisibility(View.VISIBLE);
        controlsDeclineLayout.setVisibility(View.VISIBLE);
        controlsScreenshotLayout.setVisibility(View.VISIBLE);
        if (isCallAnswered) {
            chatButton.setVisibility(View.VISIBLE);
            screenShotButton.setEnabled(isCallAnswered);
            controlsScreenshotLayout.setEnabled(isCallAnswered);
        }
    }

    /**
     * Holds the last conversation found by loadCurrentConversation; stays unchanged when that
     * method returns null.
     */
    ConversationInfo currentConversation;

    /**
     * Returns null when the app is in the background, there is no call, the call type is not 0, or
     * the call has no contact; otherwise it looks up the contact's conversation record.
     */
    public ConversationInfo loadCurrentConversation() {
        //if app is in background return
        if (AccountManager.isAppBackground()) {
            return null;
        }

        BaseCall baseCall = getCallHandler();

        if (baseCall == null) {
            return null;
        }
        if (baseCall.getCallType() != 0) {
            return null;
        }

        Contact contact = baseCall.getConversation();

        if (contact == null) {
            return null;
        }

        currentConversation = AccountManager.getInstance().requireAccountData().getConversationRecordById(contact.getId());

        return currentConversation;
    }

    /**
     * The local variable hides the field of the same name; both hold the same record after the
     * lookup.
     */
    private void updateChatButton() {
        ConversationInfo currentConversation = loadCurrentConversation();
        if (currentConversation != null) {

            chatButton.setVisibility(View.VISIBLE);
            ConversationStore storage = AccountManager.getInstance().requireAccountData();

            MessageInfo messageRecord = storage.getMessageRecordByMessageId(currentConversation.getLastRemoteMessageId());

            // The unread background needs both unread messages and a last remote message not sent
            // by the own contact; otherwise the plain background is set.
            if (storage.getUnreadCount(currentConversation.getLocalId()) > 0 && messageRecord.getContactId() != storage.getOwnContactId()) {
                chatButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.chat_unread_background));
            } else {
                chatButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.chat_background));
            }
        }
    }

    /**
     * Bus handler for conversation sync; refreshes the unread state of the chat button.
     */
    public void onEventMainThread(ConversationSyncedEvent event) {
        updateChatButton();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // After unbind the bound fields are null, which is why the state callbacks check
        // controlsDeclineLayout first.
        unbinder.unbind();
        super.onDestroyView();
    }
}
