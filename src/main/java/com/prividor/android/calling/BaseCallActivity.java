package com.prividor.android.calling;

import android.content.Intent;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.util.MessageDialogFragment;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.calling.voip.BaseCall;
import com.prividor.android.permissions.PermissionHelper;

/**
 * Super-class with the call logic for screens that initiate calls.
 * Allows you to place calls and handles the permission prompts. Implement the {@link #getContact()}
 * method to supply this class with your Contact.
 */

public abstract class BaseCallActivity extends BaseFragment implements CallMethodDialogFragment.CallMethodSelectionListener {

	public static final String TAG = BaseCallActivity.class.getName();

	/** return the contact who is the target of this call */
	public abstract Contact getContact();

	@Override
	public void onDialogDetached() {

	}

	/** Places a phone call, requesting the permission first if needed. */
	@Override
	public void onDialSelected() {
		if (hasCallPermission()) {
			startPhoneCall();
		} else {
			requestCallPermission();
		}
	}

	/** Places an HD call, requesting the permission first if needed. */
	@Override
	public void onHdCallSelected() {
		if (hasVideoPermission()) {
			startVideoCall();
		} else {
			requestVideoPermission();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// any result other than 291 from a permission modal counts as the modal being dismissed
		if (resultCode != 291) {
			// Only codes 12 and 13 notify subclasses; a dismissed code 10 modal is ignored.
			onPermissionPromptResult(requestCode);
		} else if (requestCode == 10) {
			startPhoneCall();
		} else if (requestCode == 12) {
			startVoipCall();
		} else if (requestCode == 13) {
			startVideoCall();
		}
	}

	/** Start a phone call */
	public void startPhoneCall() {
		Contact contact = getContact();
		if (contact == null) {
			return;
		}
		CallLauncher launcher = AccountManager.getInstance().getCallRouter();
		// The launcher checks the call permission again and may save a pending call instead.
		launcher.startCallWithPermission(getActivity(), this, contact, contact.getPhoneNumber());
	}

	/** Start a video call through the call session (camera, microphone and phone) */
	public void startVoipCall() {
		Contact contact = getContact();
		if (contact == null) {
			return;
		}
		AccountManager.getInstance().getCallSession().startVideoCall(contact.getAddress(), contact.getDisplayName(), getActivity());
	}

	/** Start a voice call through the call session (microphone and phone) */
	public void startVideoCall() {
		Contact contact = getContact();
		if (contact == null) {
			return;
		}
		AccountManager.getInstance().getCallSession().startVoipCall(contact.getAddress(), contact.getDisplayName(), getActivity());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper permHelper = AccountManager.getInstance().getPermissionManager();
		// Each case checks the permissions held now, not grantResults. If they are still missing
		// and no rationale applies, the app's modal opens, and its result returns through
		// onActivityResult.
		switch (requestCode) {
			case 9:
				if (permHelper.hasCallPhone()) {
					startPhoneCall();
				} else if (!permHelper.shouldShowCallPhoneRationale(this)) {
					startActivityForResult(CallingPermissionModalActivity.createIntent(getActivity()), 10);
				}
				break;
			case 3:
				// This case checks microphone and phone and starts video; case 11 checks camera,
				// microphone and phone and starts VOIP.
				if (permHelper.hasMicrophoneAndPhone()) {
					startVideoCall();
				} else if (!permHelper.shouldShowAudioRationale(this)) {
					startActivityForResult(VoipCallingPermissionModalActivity.createIntent(getActivity()), 13);
				} else {
					onVoipPermissionModalDone();
				}
				break;
			case 11:
				if (permHelper.hasCameraMicrophonePhone()) {
					startVoipCall();
				} else if (!permHelper.shouldShowCameraOrAudioRationale(this)) {
					startActivityForResult(VideoCallingPermissionModalActivity.createIntent(getActivity()), 12);
				} else {
					onVideoPermissionModalDone();
				}
				break;
		}
	}

	/** check for phone call permission */
	public boolean hasCallPermission() {
		PermissionHelper permHelper = AccountManager.getInstance().getPermissionManager();
		return permHelper.hasCallPhone();
	}

	/** check for microphone + phone permission */
	public boolean hasVideoPermission() {
		PermissionHelper permHelper = AccountManager.getInstance().getPermissionManager();
		return permHelper.hasMicrophoneAndPhone();
	}

	/** check for camera + microphone + phone permission */
	public boolean hasVoipPermission() {
		PermissionHelper permHelper = AccountManager.getInstance().getPermissionManager();
		return permHelper.hasCameraMicrophonePhone();
	}

	/** Invoke the phone call permission request system modal */
	public void requestCallPermission() {
		PermissionHelper permHelper = AccountManager.getInstance().getPermissionManager();
		permHelper.requestCallPhone(this);
	}

	/** Invoke the storage + audio + phone permission request system modal */
	public void requestDialPermission() {
		PermissionHelper permHelper = AccountManager.getInstance().getPermissionManager();
		permHelper.requestCameraAudioPhone(this);
	}

	/** Invoke the microphone + phone call permission request system modal */
	public void requestVideoPermission() {
		PermissionHelper permHelper = AccountManager.getInstance().getPermissionManager();
		permHelper.requestAudioPhone(this);
	}

	/** show a dialog asking which call method */
	public void placeCallForContact() {
		Contact contact = getContact();
		if (contact == null) {
			return;
		}
		// Without a phone number the method dialog is skipped and video is used.
		if (contact.getPhoneNumber() == null) {
			if (hasVideoPermission()) {
				startVideoCall();
			} else {
				requestVideoPermission();
			}
		} else {
			CallMethodDialogFragment.newInstance(contact).show(getChildFragmentManager(), TAG);
		}
	}

	/** Indicate that the video permission modal has been dismissed */
	public void onVideoPermissionModalDone() {

	}

	/** Indicate that the voip permission modal has been dismissed */
	public void onVoipPermissionModalDone() {

	}

	/** Handle activity results from the permission request system modals */
	private void onPermissionPromptResult(int requestCode) {
		switch (requestCode) {
			case 12:
				onVideoPermissionModalDone();
				break;
			case 13:
				onVoipPermissionModalDone();
				break;
		}
	}

	/** SHow the user an alert that tells them they are already in a call */
	public void showCallConflictDialog() {
		AccountManager accountManager2 = AccountManager.getInstance();
		BaseCall activeCall = accountManager2.getCallSession().getActiveCall();
		final MessageDialogFragment.Builder dialogBuilder = new MessageDialogFragment.Builder(getActivity());
		dialogBuilder.setTitle(R.string.call_in_progress_conflict_alert_title);
		dialogBuilder.setMessage(R.string.call_in_progress_conflict_alert_body_empty);
		dialogBuilder.setNeutralButton(R.string.ok);
		// The call's name is used first and the conversation's second. The message set above is
		// kept only when neither exists.
		if (activeCall != null) {
			dialogBuilder.setMessage(R.string.call_in_progress_conflict_alert_body, activeCall.getDisplayName());
		} else {
			ConversationInfo activeConversation = accountManager2.requireAccountData().getActiveConversation();
			if (activeConversation != null) {
				dialogBuilder.setMessage(R.string.call_in_progress_conflict_alert_body, activeConversation.getDisplayName());
			}
		}
		dialogBuilder.create().show(getChildFragmentManager(), MessageDialogFragment.TAG);
	}

	/** Check if there is an active call before allowing another one to be placed */
	public boolean checkNoActiveCall() {
		// Shows the conflict dialog itself, so callers only need to stop.
		if (AccountManager.getInstance().isInCall()) {
			showCallConflictDialog();
			return false;
		} else {
			return true;
		}
	}

	/** propose a group call for a conversation */
	public void startGroupCall(ConversationInfo info) {
		CallLauncher launcher = AccountManager.getInstance().getCallRouter();
		// Being in a call blocks this only if the conversation cannot join the current call.
		if (!info.canJoinCurrentCall() && AccountManager.getInstance().isInCall()) {
			showCallConflictDialog();
			return;
		}
		launcher.startGroupCallActivity(getActivity(), info);
	}
}
