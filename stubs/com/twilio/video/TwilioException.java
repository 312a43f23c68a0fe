/* Stand-in for Twilio Video's TwilioException (com.twilio:video-android): an error code, message and explanation. */
package com.twilio.video;

public class TwilioException extends Exception {
	public static final int ACCESS_TOKEN_INVALID_EXCEPTION = 20101;

	private final int code;
	private final String explanation;

	TwilioException(int code, String message, String explanation) {
		super(message);
		this.code = code;
		this.explanation = explanation;
	}

	public int getCode() {
		return code;
	}

	public String getExplanation() {
		return explanation;
	}
}
