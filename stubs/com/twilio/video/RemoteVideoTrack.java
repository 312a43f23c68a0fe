/* Stand-in for Twilio Video's RemoteVideoTrack (com.twilio:video-android): another participant's video track. */
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
	private final String sid;

	RemoteVideoTrack(String sid, String name, boolean enabled) {
		super(name, enabled);
		this.sid = sid;
	}

	public String getSid() {
		return sid;
	}
}
