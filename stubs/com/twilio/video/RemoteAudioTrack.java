/* Stand-in for Twilio Video's RemoteAudioTrack (com.twilio:video-android): another participant's audio track. */
package com.twilio.video;

public class RemoteAudioTrack {
	private final String sid;
	private final String name;
	volatile boolean enabled;

	RemoteAudioTrack(String sid, String name, boolean enabled) {
		this.sid = sid;
		this.name = name;
		this.enabled = enabled;
	}

	public String getSid() {
		return sid;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
