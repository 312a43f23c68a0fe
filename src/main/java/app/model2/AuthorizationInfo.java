/*
 * Flattens an api Authorization into a snapshot of login details: access token, address,
 * verification status, active scheme type with its flags and URLs, which schemes the server
 * supports, and whether the talker is registered. fromAuthorization walks the nested scheme,
 * supported-scheme list and talker, turning missing objects and null Boolean wrappers into null
 * strings or false flags, with registered defaulting to true instead. It fills a Builder whose
 * build() hands it to the constructor, which copies the values into fields. Status and scheme
 * strings become enums through valueOf, so they must match the constant names exactly.
 */
package app.model2;

import com.prividor.android.api.Authorization;

public final class AuthorizationInfo {

    private final String accessToken;
    private final String address;
    private final long authorizationId;
    /**
     * The only non-final field, but nothing in the class reassigns it after construction.
     */
    private boolean registered;
    private final boolean enforceOauth;
    private final String oauthUrl;
    private final String oauthParams;
    private final String productionUrl;
    private final String sandboxUrl;
    private final boolean confirmAddress;
    private final boolean codeModeSupported;
    private final boolean ssoSupported;
    /**
     * Null when the authorization carried no scheme.
     */
    private final SchemeType schemeType;
    private final VerificationStatus verificationStatus;
    /**
     * fromAuthorization fills this with the scheme's auth URL, not with the verification state.
     */
    private final String state;
    private final String successUrl;
    private final String failureUrl;
    private final boolean enforceSso;
    private final boolean googleAuthSupported;
    private final boolean requireProfile;


    public AuthorizationInfo(Builder builder) {
        long timestamp = builder.timestamp;

        this.authorizationId = builder.id;
        this.address = builder.address;
        this.accessToken = builder.accessToken;
        this.verificationStatus = builder.verificationStatus;
        this.schemeType = builder.schemeType;
        this.confirmAddress = builder.confirmAddress;
        this.requireProfile = builder.requireProfile;

        this.state = builder.state;
        this.successUrl = builder.successUrl;
        this.failureUrl = builder.failureUrl;

        this.codeModeSupported = builder.codeModeSupported;
        this.ssoSupported = builder.ssoSupported;
        this.googleAuthSupported = builder.googleAuthSupported;

        boolean pendingState = builder.pending;

        this.oauthUrl = builder.oauthUrl;

        this.oauthParams = builder.oauthParams;
        this.productionUrl = builder.productionUrl;
        this.sandboxUrl = builder.sandboxUrl;
        // The builder keeps this as a nullable Boolean that is unboxed here, so setEnforceOauth
        // must be called before build(); fromAuthorization always calls it.
        this.enforceOauth = builder.enforceOauth;
        this.registered = builder.registered;
        this.enforceSso = builder.enforceSso;
    }

    public String getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAddress() {
        return address;
    }

    public boolean isEnforceOauth() {
        return enforceOauth;
    }

    public boolean isEnforceSso() {
        return enforceSso;
    }

    public String getFailureUrl() {
        return failureUrl;
    }

    public String getOauthParams() {
        return oauthParams;
    }

    public String getOauthUrl() {
        return oauthUrl;
    }

    public String getProductionUrl() {
        return productionUrl;
    }

    public long getId() {
        return authorizationId;
    }

    public String getSandboxUrl() {
        return sandboxUrl;
    }

    public SchemeType getSchemeType() {
        return schemeType;
    }

    public VerificationStatus getVerificationStatus() {
        return verificationStatus;
    }

    public String getSuccessUrl() {
        return successUrl;
    }

    public boolean isCodeModeSupported() {
        return codeModeSupported;
    }

    public boolean isGoogleAuthSupported() {
        return googleAuthSupported;
    }

    public boolean isSsoSupported() {
        return ssoSupported;
    }

    public boolean isConfirmAddress() {
        return confirmAddress;
    }

    /**
     * A null verification status makes both isExpired and isVerified return false.
     */
    public boolean isExpired() {
        return verificationStatus == VerificationStatus.expired;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isRequireProfile() {
        return requireProfile;
    }

    public boolean isVerified() {
        return verificationStatus == VerificationStatus.verified;
    }

    /**
     * Constant names are the exact strings accepted by setSchemeType(String) and looked up in the
     * server's supported-scheme list.
     */
    public enum SchemeType {
        google_auth, sso, code_mode, salesforce_auth
    }

    public enum VerificationStatus {
        unverified, verified, expired
    }

    public static final class Builder {
        private String address;
        private String accessToken;
        private long timestamp;
        private VerificationStatus verificationStatus;
        private SchemeType schemeType;
        private String state;
        private boolean pending;
        private long id;
        private boolean confirmAddress;
        private String successUrl;
        private String failureUrl;
        private boolean enforceSso;
        private boolean requireProfile;
        private boolean codeModeSupported;
        private boolean googleAuthSupported;
        private boolean ssoSupported;
        private String oauthUrl;
        private String oauthParams;
        private String productionUrl;
        private String sandboxUrl;
        /**
         * A wrapper type, so it stays null until setEnforceOauth assigns it.
         */
        private Boolean enforceOauth;
        /**
         * Defaults to true so an authorization without talker data counts as registered.
         */
        private boolean registered = true;

        public AuthorizationInfo build() {
            return new AuthorizationInfo(this);
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setFailureUrl(String failureUrl) {
            this.failureUrl = failureUrl;
            return this;
        }

        public Builder setRequireProfile(boolean requireProfile) {
            this.requireProfile = requireProfile;
            return this;
        }

        public Builder setCodeModeSupported(boolean codeModeSupported) {
            this.codeModeSupported = codeModeSupported;
            return this;
        }

        public Builder setGoogleAuthSupported(boolean googleAuthSupported) {
            this.googleAuthSupported = googleAuthSupported;
            return this;
        }

        public Builder setSsoSupported(boolean ssoSupported) {
            this.ssoSupported = ssoSupported;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Converts by exact, case-sensitive enum name: "sso" yields SchemeType.sso, while "SSO" or
         * an unknown name makes valueOf throw IllegalArgumentException; null clears the field.
         */
        public Builder setSchemeType(String schemeType) {
            if (schemeType == null) {
                this.schemeType = null;
            } else {
                this.schemeType = SchemeType.valueOf(schemeType);
            }
            return this;
        }

        public Builder setSchemeType(SchemeType schemeType) {
            this.schemeType = schemeType;
            return this;
        }

        /**
         * Same mapping rule as the string scheme setter: "verified" yields
         * VerificationStatus.verified, any other unknown or differently cased name throws
         * IllegalArgumentException, null clears the field.
         */
        public Builder setVerificationStatus(String verificationStatus) {
            if (verificationStatus == null) {
                this.verificationStatus = null;
            } else {
                this.verificationStatus = VerificationStatus.valueOf(verificationStatus);
            }
            return this;
        }

        public Builder setVerificationStatus(VerificationStatus verificationStatus) {
            this.verificationStatus = verificationStatus;
            return this;
        }

        public Builder setSuccessUrl(String successUrl) {
            this.successUrl = successUrl;
            return this;
        }

        public Builder setAuthorizationId(long authorizationId) {
            this.id = authorizationId;
            return this;
        }

        /**
         * A null Long is stored as 0, the same value an unset id has.
         */
        public Builder setAuthorizationId(Long authorizationId) {
            this.id = authorizationId != null ? authorizationId : 0;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setEnforceSso(boolean enforceSso) {
            this.enforceSso = enforceSso;
            return this;
        }

        public Builder setRegistered(boolean registered) {
            this.registered = registered;
            return this;
        }

        public Builder setOauthParams(String oauthParams) {
            this.oauthParams = oauthParams;
            return this;
        }

        public Builder setOauthUrl(String oauthUrl) {
            this.oauthUrl = oauthUrl;
            return this;
        }

        public Builder setProductionUrl(String productionUrl) {
            this.productionUrl = productionUrl;
            return this;
        }

        public Builder setSandboxUrl(String sandboxUrl) {
            this.sandboxUrl = sandboxUrl;
            return this;
        }

        public Builder setEnforceOauth(boolean enforceOauth) {
            this.enforceOauth = enforceOauth;
            return this;
        }

        public Builder setConfirmAddress(boolean confirmAddress) {
            this.confirmAddress = confirmAddress;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns null for a null authorization. When the scheme is missing, every scheme-derived
     * string becomes null and every scheme flag false, but the supported-scheme list is still
     * read.
     */
    public static AuthorizationInfo fromAuthorization(Authorization authorization) {
        if (authorization == null)
            return null;
        Builder builder = AuthorizationInfo.newBuilder();
        builder.setAuthorizationId(authorization.getId());
        builder.setAccessToken(authorization.getAccessToken());
        // The authorization's state string becomes the verification status, so it must be null or
        // one of unverified, verified, expired.
        builder.setVerificationStatus(authorization.getState());
        builder.setAddress(authorization.getAddress());
        builder.setSchemeType(authorization.getScheme() == null ? null : authorization.getScheme().getType());
        // Each nullable Boolean collapses to a plain flag: only an explicit TRUE gives true, while
        // a missing scheme, a null value or FALSE all give false.
        builder.setConfirmAddress((authorization.getScheme() != null && authorization.getScheme().getConfirmAddress() != null && authorization.getScheme().getConfirmAddress().booleanValue()) ? true : false);
        builder.setRequireProfile((authorization.getScheme() != null && authorization.getScheme().getRequireProfile() != null && authorization.getScheme().getRequireProfile().booleanValue()) ? true : false);
        // The scheme's auth URL is stored in the state field, which getState later returns.
        builder.setState(authorization.getScheme() == null ? null : authorization.getScheme().getAuthUrl());
        builder.setSuccessUrl(authorization.getScheme() == null ? null : authorization.getScheme().getSuccessUrl());
        builder.setFailureUrl(authorization.getScheme() == null ? null : authorization.getScheme().getFailureUrl());
        builder.setOauthUrl(authorization.getScheme() == null ? null : authorization.getScheme().getOauthUrl());
        builder.setOauthParams(authorization.getScheme() == null ? null : authorization.getScheme().getOauthParams());
        builder.setProductionUrl(authorization.getScheme() == null ? null : authorization.getScheme().getProductionUrl());
        builder.setSandboxUrl(authorization.getScheme() == null ? null : authorization.getScheme().getSandboxUrl());
        builder.setEnforceOauth((authorization.getScheme() != null && authorization.getScheme().getEnforceOauth() != null && authorization.getScheme().getEnforceOauth().booleanValue()) ? true : false);
        // The supported-scheme list is dereferenced without a null check, so the authorization
        // must supply a non-null list; membership is tested against enum names such as
        // "code_mode".
        builder.setCodeModeSupported(authorization.getSupportedSchemes().contains(SchemeType.code_mode.name()));
        builder.setSsoSupported(authorization.getSupportedSchemes().contains(SchemeType.sso.name()));
        builder.setGoogleAuthSupported(authorization.getSupportedSchemes().contains(SchemeType.google_auth.name()));
        // Unlike the scheme flags, a missing talker or null registered value yields true, matching
        // the builder default.
        builder.setRegistered(authorization.getTalker() != null && authorization.getTalker().getRegistered() != null ? authorization.getTalker().getRegistered().booleanValue() : true);
        builder.setEnforceSso((authorization.getScheme() != null && authorization.getScheme().getEnforceSso() != null && authorization.getScheme().getEnforceSso().booleanValue()) ? true : false);
        return builder.build();
    }
}
