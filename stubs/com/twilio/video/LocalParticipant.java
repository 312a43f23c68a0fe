/* Stand-in for Twilio Video's LocalParticipant (com.twilio:video-android): this side of a room. Only the members the app calls. */
package com.twilio.video;

public class LocalParticipant {
	private final String sid;
	private final String identity;

	LocalParticipant(String sid, String identity) {
		this.sid = sid;
		this.identity = identity;
	}

	public String getSid() {
		return sid;
	}

	/** The identity the access token grants; here the token itself stands for it. */
	public String getIdentity() {
		return identity;
	}
}
