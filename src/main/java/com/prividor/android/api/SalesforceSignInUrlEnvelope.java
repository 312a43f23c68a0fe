/*
 * Response envelope with four sign-in strings: OAuth parameters, an OAuth URL, a production URL
 * and a sandbox URL. Scheme carries the same four values, but under explicit snake_case keys,
 * while here the keys are derived from the getter names. Each setter only stores its argument;
 * nothing combines or validates the values.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class SalesforceSignInUrlEnvelope extends Envelope {

    private String _oauthParams;
    private String _oauthUrl;
    private String _productionUrl;
    private String _sandboxUrl;

    public SalesforceSignInUrlEnvelope() {
    }

    @JsonGetter
    public String getOauthParams() {
        return _oauthParams;
    }

    @JsonGetter
    public String getOauthUrl() {
        return _oauthUrl;
    }

    @JsonGetter
    public String getProductionUrl() {
        return _productionUrl;
    }

    @JsonGetter
    public String getSandboxUrl() {
        return _sandboxUrl;
    }

    public void setOauthParams(String oauthParams) {
        _oauthParams = oauthParams;
    }

    public void setOauthUrl(String oauthUrl) {
        _oauthUrl = oauthUrl;
    }

    public void setProductionUrl(String productionUrl) {
        _productionUrl = productionUrl;
    }

    public void setSandboxUrl(String sandboxUrl) {
        _sandboxUrl = sandboxUrl;
    }
}
