package com.prividor.android.calling.voip;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import app.core.AppLogger;
import app.util.AvatarBinder;
import com.prividor.android.R;
import com.prividor.android.widget.EllipsisTextView;

/**
 * Fragment for audio calls.
 */
public class AudioCallFragment extends VoipCallFragment {
	/**
	 * Log tag for this fragment's debug messages.
	 */
	public static final String TAG = AudioCallFragment.class.getName();
	private Unbinder unbinder;

    @BindView(R.id.incoming_call_controls)
	RelativeLayout incomingControlsVisibility;

	@BindView(R.id.participant_name_text)
	TextView participantNameText;

	@BindView(R.id.button_decline_incoming)
	ImageButton declineButtonIncoming;

	@BindView(R.id.imageView_send_message)
	ImageView sendMessageImage;

	@BindView(R.id.textView_send_message)
	TextView sendMessageText;

	@BindView(R.id.button_mic)
	ToggleButton micButton;

	@BindView(R.id.button_decline)
	ImageButton declineButton;

	@BindView(R.id.button_speaker)
	ToggleButton speakerButton;

	@BindView(R.id.call_state_text)
	EllipsisTextView callStateText;

	@BindView(R.id.avatar_text)
	TextView avatarText;

	@BindView(R.id.avatar_image)
	ImageView avatarImage;

	@BindView(R.id.call_ended_time)
	TextView callEndedTimeText;

	@BindView(R.id.call_ended_text)
	TextView callEndedText;

	@BindView(R.id.send_message_container)
	LinearLayout sendMessageContainer;

	@BindView(R.id.linearLayout_group_call_buttons)
	LinearLayout callbuttons;

	/**
	 * True while an incoming call should be accepted once the permission flow ends; startVideoCall
	 * clears it after accepting.
	 */
	private boolean acceptIncomingCall = false;
	private Handler updateHandler;
	private Runnable durationTimerTask;

	/**
	 * Shows or hides the in-call controls (group, mic, decline, speaker) together, so they never
	 * end up partly visible.
	 */
	private void setCallControlsVisibility(int visibility) {

		callbuttons.setVisibility(visibility);
		micButton.setVisibility(visibility);
		declineButton.setVisibility(visibility);
		speakerButton.setVisibility(visibility);
	}

	/**
	 * Shows or hides the incoming-call controls and the send-message row as one unit.
	 */
	private void setIncomingControlsVisibility(int visibility) {

		incomingControlsVisibility.setVisibility(visibility);
		sendMessageImage.setVisibility(visibility);
		sendMessageText.setVisibility(visibility);
	}

	private void bindAvatar() {

		// Both views are null after unbind, so binding is skipped then.
		if (avatarImage != null && avatarText != null) {
			AvatarBinder.bindAvatar(this.avatarText, this.avatarImage, this.getCallHandler().getConversation());
		}
	}

	private void showParticipantName() {

		if (participantNameText != null) {
			participantNameText.setVisibility(View.VISIBLE);
			participantNameText.setText(getCallHandler().getDisplayName());
		}
	}
	/**
	 * Starts a timer that updates the call state text with the elapsed duration, e.g., 02:42.
	 */
	private void startDurationTimer() {
		if (updateHandler == null) {
			updateHandler = new Handler();
		}

		durationTimerTask = new Runnable() {
			@Override
			public void run() {
				// onCallAnswered sets STATE_CONNECTED; any other state, or a missing handler, ends
				// the loop by not re-posting.
				boolean callStillInProgress = callState == BaseCall.STATE_CONNECTED && getCallHandler() != null;

				if (callStillInProgress) {
					callStateText.setAnimating(false);
					// For example, 162 seconds is shown as "02:42".
					callStateText.setText(DateUtils.formatElapsedTime(getCallHandler().getDurationSeconds()));
					updateHandler.postDelayed(durationTimerTask, 1000);
				}
			}
		};
		updateHandler.post(durationTimerTask);
	}

	private void initializeIncomingCallUI() {
		AppLogger.logDebug(TAG, "initializeIncomingCallUI()");
		callStateText.setBaseText(getString(R.string.voip_dialing_state_receiving_audio));
		callStateText.setAnimating(true);

		setCallControlsVisibility(View.GONE);
		setIncomingControlsVisibility(View.VISIBLE);
	}

	private void initializeOutgoingCallUI() {
		AppLogger.logDebug(TAG, "initializeOutgoingCallUI()");
		// Set before the view checks so the timer and later transitions see the new state.
		callState = BaseCall.STATE_RINGING;
		callStateText.setBaseText(getString(R.string.voip_dialing_state_ringing_audio));
		callStateText.setAnimating(true);
		callEndedText.setVisibility(View.GONE);

		setIncomingControlsVisibility(View.GONE);
		setCallControlsVisibility(View.VISIBLE);
	}

	private void initializeUI() {
		AppLogger.logDebug(TAG, "initializeUI()");
		// Without a handler no state can be read, so the views keep their current contents.
		if (getCallHandler() == null) {
			return;
		}

		bindAvatar();
		showParticipantName();
		// The second null check can never fail here because of the early return above.
		micButton.setChecked(getCallHandler() != null && getCallHandler().isAudioMuted());
		speakerButton.setChecked(getCallHandler() == null ? false : getCallHandler().isSpeakerOn());

		if (getCallHandler().isConnected()) {
			onCallAnswered();
		} else if (getCallHandler().isEnded()) {
			onCallCancelled();
		} else if (getCallHandler().isAnswered() || acceptIncomingCall) {
			// If this user has already accepted the call, or waiting to accept it from permission dialog
			onCallRejected();
		} else {
			enterCallAudioMode();
			if (getCallHandler().isIncoming()) {
				initializeOutgoingCallUI();
			} else {
				initializeIncomingCallUI();
			}
		}
	}

	/**
	 * The fragment must be created through this factory, because onCreateView reads this argument
	 * without a null check.
	 */
	public static AudioCallFragment newInstance(boolean shouldAcceptIncomingCall) {
		AudioCallFragment fragment = new AudioCallFragment();

		Bundle args = new Bundle();
		args.putBoolean("shouldAcceptIncomingCall", shouldAcceptIncomingCall);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onVoipPermissionModalDone() {
		if (getCallHandler() != null) {
			getCallHandler().cancel(0);
		}
	}

	@Override
	public void startVideoCall() {
		if (getCallHandler() != null && acceptIncomingCall) {
			getCallHandler().accept();
			acceptIncomingCall = false;
		}
	}

	@Override
	public void onCallAnswered() {
		AppLogger.logDebug(TAG, "displayConnected()");

		// The state is recorded even when the view is already unbound, so a later initializeUI or
		// timer tick sees the connected state.
		callState = BaseCall.STATE_CONNECTED;

		// callStateText is null after unbind, which stops all view updates below.
		if (callStateText == null) {
			return;
		}

		callEndedText.setVisibility(View.GONE);

		setIncomingControlsVisibility(View.GONE);
		setCallControlsVisibility(View.VISIBLE);
		startDurationTimer();
		exitCallAudioMode();
	}

	@Override
	public void onCallRejected() {
		AppLogger.logDebug(TAG, "displayConnecting()");

		callState = BaseCall.STATE_ANSWERED;

		if (callStateText == null) {
			return;
		}
		callStateText.setBaseText(getString(R.string.voip_audio_connecting));
		callStateText.setAnimating(true);
		callEndedText.setVisibility(View.GONE);
		setIncomingControlsVisibility(View.GONE);
		setCallControlsVisibility(View.VISIBLE);
		exitCallAudioMode();
	}

	@Override
	public void onCallCancelled() {

		AppLogger.logDebug(TAG, "displayEnded()");
		callState = BaseCall.STATE_ENDED;

		// Duration is shown only for calls that lasted at least one second.
		if (getCallHandler() != null && getCallHandler().getDurationSeconds() > 0) {
			callEndedTimeText.setText(DateUtils.formatElapsedTime(getCallHandler().getDurationSeconds()));
			callEndedTimeText.setVisibility(View.VISIBLE);
		}
		sendMessageContainer.setVisibility(View.GONE);
		callEndedText.setVisibility(View.VISIBLE);
		callStateText.setVisibility(View.GONE);

		setIncomingControlsVisibility(View.GONE);
		setCallControlsVisibility(View.GONE);
		exitCallAudioMode();
		playCancelSound();
	}

	public void getCancelPlayer() {

		// Set before the request so the permission result path can accept the call through
		// startVideoCall.
		acceptIncomingCall = true;
		requestVideoPermission();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulls every bound view; calling it twice throws.
		unbinder.unbind();
	}

	@Override
	public void onPause() {

		if (updateHandler != null) {
			// Stops the one-second ticks while paused; onResume rebuilds the UI and restarts them
			// when connected.
			updateHandler.removeCallbacks(durationTimerTask);
		}

		exitCallAudioMode();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		View v = getView();
		if (v != null) {
			// Posted to the view so the UI is rebuilt after the current main-thread work, once the
			// bound views are in place.
			v.post(new Runnable() {
				@Override
				public void run() {
					initializeUI();
				}
			});
		}
	}

	@OnClick(R.id.button_answer)
	public void onAnswerClicked() {
		controlsListener.onCallAccepted();
		// Switches at once to the connecting display instead of waiting for a callback.
		onCallRejected();
	}

	@OnClick({R.id.button_decline, R.id.button_decline_incoming})
	public void onDeclineCallClicked() {
		controlsListener.getControlsState();
	}

	@OnClick(R.id.button_mic)
	public void onMicClick() {
		controlsListener.onMicrophoneToggled(micButton.isChecked());
	}

	@OnClick(R.id.send_message_container)
	public void onSendMessageClick() {
		controlsListener.onFlipCameraClicked();
	}

	@OnClick(R.id.button_speaker)
	public void onSpeakerClick() {
		controlsListener.onSpeakerToggled(speakerButton.isChecked());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        acceptIncomingCall = getArguments().getBoolean("shouldAcceptIncomingCall");
        // With permission already granted, the call is accepted before the layout is even
        // inflated.
        if (acceptIncomingCall && hasVideoPermission()) {
            getCallHandler().accept();
        }
        View view = inflater.inflate(R.layout.fragment_voip_audio, container, false);

		unbinder = ButterKnife.bind(this, view);

        // Read again after binding; when permission is missing, the request is made only now that
        // the views exist.
        acceptIncomingCall = getArguments().getBoolean("shouldAcceptIncomingCall");
        if (acceptIncomingCall && !hasVideoPermission()) {
            requestVideoPermission();
        }

        return view;
    }
}
