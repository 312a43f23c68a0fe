/*
 * Envelope carrying a single string, exposed through the oauthUrl getter and setter.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class SalesforceAuthUrlEnvelope extends Envelope {
    private String _oauthUrl;

    @JsonGetter
    public String getOauthUrl() {
        return _oauthUrl;
    }

    public void setOauthUrl(String oauthUrl) {
        this._oauthUrl = oauthUrl;
    }
}
