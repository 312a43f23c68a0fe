/*
 * Stand-in for Twilio Voice's ConnectOptions (com.twilio:voice-android): the access token and the
 * parameters handed to the call's server application. Only the members the app calls.
 */
package com.twilio.voice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConnectOptions {
	final String accessToken;
	final Map<String, String> params;

	private ConnectOptions(Builder builder) {
		accessToken = builder.accessToken;
		params = Collections.unmodifiableMap(new HashMap<>(builder.params));
	}

	public static class Builder {
		private final String accessToken;
		private final Map<String, String> params = new HashMap<>();

		public Builder(String accessToken) {
			this.accessToken = accessToken;
		}

		public Builder params(Map<String, String> params) {
			this.params.putAll(params);
			return this;
		}

		public ConnectOptions build() {
			return new ConnectOptions(this);
		}
	}
}
