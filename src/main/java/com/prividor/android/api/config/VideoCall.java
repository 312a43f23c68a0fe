package com.prividor.android.api.config;

import com.prividor.android.api.ResponseObject;

/** The video call part of the server config: the Twilio access token. */
public class VideoCall extends ResponseObject {
    private String _twilioToken;

    public String getTwilioToken() {
        return _twilioToken;
    }

    public void setTwilioToken(String twilioToken) {
        _twilioToken = twilioToken;
    }
}
