/*
 * Dialer screen titled for video calls whose contact selection starts a call through startVoipCall
 * when allowed.
 */
package com.prividor.android.calling;

import app.model2.Contact;

import com.prividor.android.R;

public class VideoCallDialerFragment extends UniversalDialerFragment{

	@Override
	protected ContactSelectionListener createSelectionListener() {
		return new ContactSelectionListener() {
			@Override
			public void onContactSelected( Contact contact) {
				setSelectedContact(contact);
				// If either check fails, including when a call is already active, camera, audio
				// and phone permissions are requested.
				if (checkNoActiveCall() && hasVoipPermission()) {
					startVoipCall();
				} else {
					requestDialPermission();
				}
			}
		};
	}

	@Override
	protected int getTitleResId() {
		return R.string.video_call;
	}
}
