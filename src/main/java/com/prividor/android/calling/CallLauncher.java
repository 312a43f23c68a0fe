package com.prividor.android.calling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.util.StringUtils;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;

import com.prividor.android.R;
import com.prividor.android.conversation.ConnectingContactActivity;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.profile.EditProfileActivity;

import org.joda.time.DateTime;

/**
 * Places calls through ConnectingContactActivity with request code 21. When no verified phone
 * exists it opens the profile editor first with request code 22. It also watches the phone call
 * state so the end of a call can be detected.
 */
public class CallLauncher {
	private static final String logTag = "e";

	/**
	 * Holds a call that is waiting on the call-phone permission. resumePendingCall clears it
	 * whether or not the call is placed.
	 */
	private PendingCall pendingCall;
	private final CallStateListener callStateListener = new CallStateListener();
	/**
	 * The contact to offer a call to once the profile editor returns OK with a verified phone.
	 */
	private Contact pendingContact;
	/**
	 * Returned as is by getOwnPhoneNumber while the app is in the background, instead of querying
	 * the telephony service.
	 */
	private String ownNumber;

	public CallLauncher() {
	}

	// Call launching (placing calls)

	/** Call this, then call {@link #onActivityResult(android.app.Activity, androidx.fragment.app.Fragment, int, int)}. */
	private void placeCallOrRequireProfile(Activity parent, Fragment parentFrag, Contact contact, String specificPhoneNumber) {
		// A verified phone is required before connecting. Without one, the contact is kept and the
		// profile editor opens; onActivityResult then shows the confirm dialog.
		if (AccountManager.getInstance().requireAccountData().getPhoneNumber() == null) {
			// no verified phone yet: open the profile first and remember the contact
			pendingContact = contact;
			openEditProfile(parent, parentFrag);
			return;
		}
		placeConnectingCall(parent, parentFrag, contact, specificPhoneNumber);
	}

	/** Starts the connecting activity for a call. */
	private void placeConnectingCall(Activity parent, Fragment parentFrag, Contact contact, String specificPhoneNumber) {
		startCallIntentLaunch(parent, parentFrag, ConnectingContactActivity.createIntent(parent, contact, null, specificPhoneNumber, false));
	}

	/** Includes permission checking for call phone.
	 * If the permission is missing, the call is saved and
	 * {@link #resumePendingCall(android.app.Activity, androidx.fragment.app.Fragment)} must be called later.
	 */
	public void startCallWithPermission(Activity parent, Fragment parentFrag, Contact contact, String specificPhoneNumber) {
		PermissionHelper permHelper = AccountManager.getInstance().getPermissionManager();
		if (permHelper.hasCallPhone()) {
			placeCallOrRequireProfile(parent, parentFrag, contact, specificPhoneNumber);
		} else {
			// The timestamp lets resumePendingCall drop requests older than one minute.
			pendingCall = new PendingCall(contact, specificPhoneNumber, DateTime.now().getMillis());
			if (permHelper.isCallPhoneStateChanged(parent)) {
				permHelper.startPermissionModal(parent, null);
			} else {
				permHelper.requestCallPhone(parent);
			}
		}
	}

	/**
	 * re-enter the call process after user grants perms for pending call saved by
	 * {@link #startCallWithPermission(android.app.Activity, androidx.fragment.app.Fragment, Contact, String)}.
	 */
	public void resumePendingCall(Activity parent, Fragment parentFrag) {
		if (pendingCall != null) {
			if (pendingCall.isRecent()) {
				PermissionHelper permissionHelper = AccountManager.getInstance().getPermissionManager();
				if (permissionHelper.hasCallPhone()) {
					placeCallOrRequireProfile(parent, parentFrag, pendingCall.getContact(), pendingCall.getCallerId());
				}
			}
			// Cleared in every case, so a stale request or a still-denied one is never retried on
			// a later resume.
			pendingCall = null;
		}
	}

	/**
	 * @return true if the result was consumed (other false if this has nothing to do with placing a call)
	 */
	public boolean onActivityResult(Activity parent, Fragment parentFrag, int requestCode, int resultCode) {
		// Request code 21 is the connecting screen and 22 is the profile editor. RESULT_OK from
		// the connecting screen returns false, so the caller still treats it as unconsumed.
		if (requestCode == 21 && resultCode == Activity.RESULT_OK) {
			// call has been placed. done
			return false;
		} else if (requestCode == 21 && resultCode == 22) {
			// call wants to open profile first
			openEditProfile(parent, parentFrag);
			return true;
		} else if (requestCode == 21 && resultCode == 23) {
			// call wants to open profile first
			openEditProfile(parent, parentFrag);
			return true;
		} else if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
			// opened profile, then done, now show call confirm
			if (pendingContact != null && AccountManager.getInstance().requireAccountData().getPhoneNumber() != null) {
				showCallConfirmDialog(parent, parentFrag, pendingContact);
				pendingContact = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Same path as a group call with null info. The final createIntent flag is true here but false
	 * in placeConnectingCall.
	 */
	public void placeCall(Activity parent, Fragment parentFrag, Contact contact, String specificPhoneNumber) {
		placeGroupCall(parent, parentFrag, null, contact, specificPhoneNumber);
	}

	public void placeGroupCall(Activity parent, Fragment parentFrag, ConversationInfo info, Contact contact, String specificPhoneNumber) {
		startCallIntentLaunch(parent, parentFrag, ConnectingContactActivity.createIntent(parent, contact, info, specificPhoneNumber, true));
	}

	private void startCallIntentLaunch(Activity parent, Fragment parentFrag, Intent intent) {
		// Starting through the fragment sends the result to the fragment's onActivityResult rather
		// than the activity's.
		if (parentFrag != null) {
			parentFrag.startActivityForResult(intent, 21);
		} else {
			parent.startActivityForResult(intent, 21);
		}
		ActivityTransitions.enterFromRight(parent);
	}

	private void openEditProfile(Activity parent, Fragment parentFrag) {
		Intent intent = EditProfileActivity.createIntent(parent);
		// The profile editor is tagged with entry source 22 here. requestProfileAfterCall uses 23
		// with request code 24, which onActivityResult does not consume.
		intent.putExtra("profile_entry_source_extra", 22);
		if (parentFrag != null) {
			parentFrag.startActivityForResult(intent, 22);
		} else {
			parent.startActivityForResult(intent, 22);
		}
		ActivityTransitions.enterFromRight(parent);
	}

	/** Opens the profile editor when a call has just ended and no phone number is verified yet. */
	public void requestProfileAfterCall(Activity parent, Fragment parentFrag) {
		// consumeCallEnded runs first and resets the flag even when a verified phone exists, so
		// one ended call leads to at most one prompt.
		if (consumeCallEnded() && AccountManager.getInstance().requireAccountData().getPhoneNumber() == null) {
			Intent intent = EditProfileActivity.createIntent(parent);
			intent.putExtra("profile_entry_source_extra", 23);
			if (parentFrag != null) {
				parentFrag.startActivityForResult(intent, 24);
			} else {
				parent.startActivityForResult(intent, 24);
			}
			ActivityTransitions.enterFromRight(parent);
		}
	}

	private void showCallConfirmDialog(final Activity parent, final Fragment parentFrag, final Contact contact) {
		String first = contact.getFirstName();
		if (StringUtils.isEmpty(first)) {
			first = contact.getAddress();
		}
		AlertDialog dialog = new AlertDialog.Builder(parent)
				.setTitle(R.string.conversation_phone_phoneNumberVerifiedSuccessDialog)
				.setMessage(parent.getString(R.string.conversationFragment_call_button_text_question, first))
				.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						placeConnectingCall(parent, parentFrag, contact, null);
					}
				})
				.create();
		// The dialog has no cancel button, so tapping outside is the way to dismiss it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}


	// Call ending

	/**
	 * Starts listening for phone call state, so a subsequent call to {@link #consumeCallEnded()} can use the state.
	 */
	public void listenForCallState() {
		callStateListener.listen();
	}

	/**
	 * @return true if a call went off-hook and has ended since listening started; resets the flag.
	 */
	public boolean consumeCallEnded() {
		return callStateListener.consumeCallEnded();
	}


	// Group call launching (in-app)

	public void startGroupCallActivity(Activity parent, ConversationInfo info) {
		Intent intent = GroupCallingActivity.createIntent(parent, info);
		parent.startActivity(intent);
		ActivityTransitions.enterFromRight(parent);
	}

	// dialing a number through the system phone app

	public boolean dialNumber(Context context, String number) {
		Intent intent = buildDialIntent(number, context);
		if (intent != null) {
			context.startActivity(intent);
			return true;
		}
		return false;
	}

	private Intent buildDialIntent(String number, Context context) {
		// Strips formatting, e.g. "(555) 123-4567" becomes "5551234567".
		number = PhoneNumberUtils.stripSeparators(number);
		Uri uri = Uri.fromParts("tel", number, null);
		Intent intent = new Intent(Intent.ACTION_CALL, uri);
		// && binds tighter than ||, so the intent is returned if it resolves to an activity, or
		// whenever the app is in the background, even with a null context.
		if (context != null && context.getPackageManager() != null
				&& intent.resolveActivity(context.getPackageManager()) != null || AccountManager.isAppBackground()) {
			return intent;
		}
		return null;
	}

	public String getOwnPhoneNumber(Activity parent) {
		if (AccountManager.isAppBackground()) {
			return ownNumber;
		}
		TelephonyManager phoneMgr = (TelephonyManager)parent.getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneMgr == null) {
			return null;
		} else {
			try {
				// May throw SecurityException when the needed permission is missing; null is
				// returned in that case.
				return phoneMgr.getLine1Number();
			} catch (SecurityException e) {
				AppLogger.logDebug(logTag, "No SMS permissions, so we can't get phone number", e);
				return null;
			}
		}
	}

	// need to let the user authorize permission before the call actually launches - saves the info here
	private static class PendingCall {
		private final Contact contact;
		private final String callerId;
		private final long timestamp;

		public PendingCall(Contact contact, String callerId, long timestamp) {
			this.contact = contact;
			this.callerId = callerId;
			this.timestamp = timestamp;
		}

		public Contact getContact() {
			return contact;
		}

		public String getCallerId() {
			return callerId;
		}

		public boolean isRecent() {
			// True while the timestamp is at most one minute old. Saved at 1000000 ms, it is still
			// recent at 1060000 and no longer at 1060001.
			return !DateTime.now().minusMinutes(1).isAfter(timestamp);
		}
	}

	/**
	 * Flags a call as ended after an off-hook state is followed by idle, then stops listening.
	 */
	private static class CallStateListener extends PhoneStateListener {
		private TelephonyManager telephonyManager;
		/**
		 * Set by the off-hook state, not by the ringing state.
		 */
		private boolean sawRinging;
		private boolean callEnded;

		/**
		 * Returns the flag and clears it, so each ended call is reported once.
		 */
		public boolean consumeCallEnded() {
			boolean ended = callEnded;
			callEnded = false;
			return ended;
		}

		public void listen() {
			if (telephonyManager == null) {
				// Fetched lazily from the application context, then reused on later listen calls.
				telephonyManager = (TelephonyManager) AccountManager.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
			}
			sawRinging = false;
			telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
					sawRinging = true;
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					if (sawRinging) {
						callEnded = true;
						// Unregisters after the first end, so later state changes set nothing
						// until listen is called again.
						telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
					}
					break;
			}
		}
	}
}
