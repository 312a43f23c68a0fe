package com.prividor.android.api.config;

import com.prividor.android.api.ResponseObject;

/** The voice call part of the server config: the Twilio Voice access token. */
public class VoiceCall extends ResponseObject {
    private String _twilioToken;

    public String getTwilioToken() {
        return _twilioToken;
    }

    public void setTwilioToken(String twilioToken) {
        _twilioToken = twilioToken;
    }
}
