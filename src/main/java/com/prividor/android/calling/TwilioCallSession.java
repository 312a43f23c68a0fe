/*
 * Manages one voice connection through the Twilio Voice SDK for a conference code, keeping a mute
 * flag that applies both to the live call and to calls connected later. Only the mute flag goes
 * through the parcel; a restored instance has no call and no context.
 */
package com.prividor.android.calling;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.AccountManager;
import app.util.PermissionUtils;

import com.twilio.voice.Call;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.Voice;

import java.util.HashMap;
import java.util.Map;

public class TwilioCallSession implements CallSession {
	private Call call;
	private Context context;
	private boolean muted;

	protected TwilioCallSession(Parcel in) {
		muted = in.readByte() != 0;
	}

	public static final Parcelable.Creator<TwilioCallSession> CREATOR = new Parcelable.Creator<TwilioCallSession>() {
		@Override
		public TwilioCallSession createFromParcel(Parcel in) {
			return new TwilioCallSession(in);
		}

		@Override
		public TwilioCallSession[] newArray(int size) {
			return new TwilioCallSession[size];
		}
	};

	public TwilioCallSession(Context context) {
		this.context = context;
		this.muted = false;
	}

	@Override
	public boolean connect(String conferenceCode, GroupCallInProgressFragment.CallListener listener) {
		// An already connected or connecting session returns true without opening a second connection.
		if (call != null && call.getState() != Call.State.DISCONNECTED){
			return true;
		}
		// The account's voice token is fetched before the permission check and used as the access
		// token for the connection options.
		String twilioID = AccountManager.getInstance().requireAccountData().getTwilioVoipCallToken();

		// Without the permission no connection is attempted and the caller gets false.
		if (!hasRecordPermission()){
			return false;
		}

		Map<String,String> twi_params = new HashMap<>();
		twi_params.put("conference_call_code",conferenceCode);
		// create the connection options
		ConnectOptions connectOptions = new ConnectOptions.Builder(twilioID)
				.params(twi_params)
				.build();

		call = Voice.connect(context, connectOptions, listener);
		// Applies a mute choice made before connecting to the new call.
		if (call != null) {
			call.mute(muted);
		}
		// True only when Voice.connect returned a call object.
		return call != null;
	}

	public boolean hasRecordPermission(){
		return PermissionUtils.hasPermission(context);
	}

	@Override
	public boolean isMuted() {
		return muted;
	}

	@Override
	public boolean isConnected() {
		// Only the CONNECTED state counts here, while connect treats any state other than
		// DISCONNECTED as already in progress.
		return call != null && call.getState() == Call.State.CONNECTED;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// One byte, 1 for muted and 0 otherwise, matching the readByte check in the parcel
		// constructor.
		dest.writeByte((byte) (muted ? 1 : 0));
	}

	@Override
	public void disconnect() {
		if(call != null) {
			call.disconnect();
			// Clearing the field lets the next connect open a fresh call.
			call = null;
		}
	}

	@Override
	public void setMuted(boolean muted){
		if(call != null){
			call.mute(muted);
		}
		// Stored even with no call so the next connect applies it.
		this.muted = muted;
	}
}
