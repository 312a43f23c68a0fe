/*
 * Describes an authorization scheme: a SchemeType, flags for address confirmation and required
 * profile, auth, success and failure URLs, and further OAuth and SSO settings. Because of
 * NON_NULL, properties that are null are left out when serializing. The Boolean wrappers let an
 * unset flag be absent from the output instead of appearing as false. The six underscore fields
 * use getter-derived JSON names and are filled by the constructor, while the six later fields have
 * explicit snake_case names and are filled only through setters.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import app.model2.AuthorizationInfo.SchemeType;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Scheme extends ResponseObject {
    private SchemeType _type;
    private Boolean _confirmAddress;
    private Boolean _requireProfile;
    private String _authUrl;
    private String _successUrl;
    private String _failureUrl;

    /**
     * None of these six is set by the six-argument constructor; each stays null, and is therefore
     * omitted from output, until its setter runs.
     */
    private String oauthUrl;
    private String oauthParams;
    private String productionUrl;
    private String sandboxUrl;
    private Boolean enforceOauth;
    private Boolean enforceSso;

    public Scheme() {
    }

    /**
     * Fills only the first six fields; the OAuth and enforcement settings must be set afterwards
     * through their setters.
     */
    public Scheme(SchemeType type, Boolean confirmAddress, Boolean requireProfile,
                  String authUrl, String successUrl, String failureUrl) {
        _type = type;
        _confirmAddress = confirmAddress;
        _requireProfile = requireProfile;
        _authUrl = authUrl;
        _successUrl = successUrl;
        _failureUrl = failureUrl;
    }

    @JsonGetter
    public String getAuthUrl() {
        return _authUrl;
    }

    @JsonGetter
    public Boolean getConfirmAddress() {
        return _confirmAddress;
    }

    /**
     * The explicit name fixes the JSON key as enforce_oauth, so renaming the getter does not
     * change the wire format; the other snake_case getters below work the same way.
     */
    @JsonGetter("enforce_oauth")
    public Boolean getEnforceOauth() {
        return enforceOauth;
    }

    @JsonGetter("enforce_sso")
    public Boolean getEnforceSso() {
        return enforceSso;
    }

    @JsonGetter
    public String getFailureUrl() {
        return _failureUrl;
    }

    @JsonGetter("oauth_params")
    public String getOauthParams() {
        return oauthParams;
    }

    @JsonGetter("oauth_url")
    public String getOauthUrl() {
        return oauthUrl;
    }

    @JsonGetter("production_url")
    public String getProductionUrl() {
        return productionUrl;
    }

    @JsonGetter
    public Boolean getRequireProfile() {
        return _requireProfile;
    }

    @JsonGetter("sandbox_url")
    public String getSandboxUrl() {
        return sandboxUrl;
    }

    @JsonGetter
    public String getSuccessUrl() {
        return _successUrl;
    }

    @JsonGetter
    public SchemeType getType() {
        return _type;
    }

    public void setAuthUrl(String authUrl) {
        _authUrl = authUrl;
    }

    public void setConfirmAddress(Boolean confirmAddress) {
        _confirmAddress = confirmAddress;
    }

    public void setEnforceOauth(Boolean enforceOauth) {
        this.enforceOauth = enforceOauth;
    }

    public void setEnforceSso(Boolean enforceSso) {
        this.enforceSso = enforceSso;
    }

    public void setFailureUrl(String failureUrl) {
        _failureUrl = failureUrl;
    }

    public void setOauthParams(String oauthParams) {
        this.oauthParams = oauthParams;
    }

    public void setOauthUrl(String oauthUrl) {
        this.oauthUrl = oauthUrl;
    }

    public void setProductionUrl(String productionUrl) {
        this.productionUrl = productionUrl;
    }

    public void setRequireProfile(Boolean requireProfile) {
        _requireProfile = requireProfile;
    }

    public void setSandboxUrl(String sandboxUrl) {
        this.sandboxUrl = sandboxUrl;
    }

    public void setSuccessUrl(String successUrl) {
        _successUrl = successUrl;
    }

    public void setType(SchemeType type) {
        _type = type;
    }

    /**
     * Lists all twelve fields; null values print as "null" rather than being skipped, unlike the
     * JSON output.
     */
    @Override
    public String toString() {
        return "Scheme{" +
                ", _type='" + _type + '\'' +
                ", _confirmAddress='" + _confirmAddress + '\'' +
                ", _requireProfile=" + _requireProfile +
                ", _authUrl=" + _authUrl +
                ", _successUrl=" + _successUrl +
                ", _failureUrl='" + _failureUrl + '\'' +
                ", oauthUrl=" + oauthUrl +
                ", oauthParams=" + oauthParams +
                ", productionUrl='" + productionUrl + '\'' +
                ", sandboxUrl=" + sandboxUrl +
                ", enforceOauth=" + enforceOauth +
                ", enforceSso=" + enforceSso +
                '}';
    }
}
