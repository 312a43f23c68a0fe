/*
 * Authorization record exchanged with the API. It holds an access token, an address, a
 * verification code and state, a talker, a device, memberships, a scope, and the authentication
 * schemes the client supports or chose. The static lists bundle string forms of SchemeType
 * constants for callers of the list constructor, and the no-arg constructor advertises
 * ALL_SCHEMES. The copy constructor builds new Talker and Device objects but shares the scheme
 * list and the Scheme. It also does not copy memberships, and scope falls back to its default.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.ArrayList;
import java.util.List;

import app.core.util.Lists;
import app.model2.AuthorizationInfo;

public class Authorization extends ResponseObject {
  /**
   * The constructors store these lists by reference, so a list returned by getSupportedSchemes may
   * be one of these constants and must not be modified.
   */
  public static final ArrayList<String> CODE_MODE_SCHEME = Lists.newArrayList(AuthorizationInfo.SchemeType.code_mode.toString());
  public static final ArrayList<String> SSO_SCHEME = Lists.newArrayList(AuthorizationInfo.SchemeType.sso.toString());
  public static final ArrayList<String> SF_SCHEME = Lists.newArrayList(AuthorizationInfo.SchemeType.salesforce_auth.toString());
  public static final ArrayList<String> GOOGLE_SCHEME = Lists.newArrayList(AuthorizationInfo.SchemeType.google_auth.toString());
  public static final ArrayList<String> SSO_AND_CODE_MODE_SCHEMES = Lists.newArrayList(AuthorizationInfo.SchemeType.sso.toString(),
          AuthorizationInfo.SchemeType.code_mode.toString());
  public static final ArrayList<String> SSO_AND_CODE_MODE_AND_SF_SCHEMES = Lists.newArrayList(AuthorizationInfo.SchemeType.salesforce_auth.toString(),
          AuthorizationInfo.SchemeType.sso.toString(), AuthorizationInfo.SchemeType.code_mode.toString());

  public static final ArrayList<String> ALL_SCHEMES = Lists.newArrayList(AuthorizationInfo.SchemeType.salesforce_auth.toString(),
          AuthorizationInfo.SchemeType.sso.toString(), AuthorizationInfo.SchemeType.google_auth.toString(), AuthorizationInfo.SchemeType.code_mode.toString());

  private String _accessToken;
  private String _address;
  private String _code;
  private Device _device;
  private Long _id;
  private List<Membership> _memberships;
  /**
   * Every constructor leaves the scope at "app", the copy constructor included, because it does
   * not copy this field.
   */
  private String _scope = "app";
  private AuthorizationInfo.VerificationStatus _state;
  private Talker _talker;
  private List<String> _supportedSchemes;
  private Scheme _scheme;

  public Authorization() {
    _supportedSchemes = ALL_SCHEMES;
  }

  public Authorization(List<String> schemes) {
    _supportedSchemes = schemes;
  }

  /**
   * Copies id, address, token, state and code directly, and builds new Talker and Device objects
   * only when the source has them.
   */
  public Authorization(Authorization authorization) {
    _id = authorization.getId();
    _address = authorization.getAddress();
    _accessToken = authorization.getAccessToken();

    if (null != authorization._talker) {
      _talker = new Talker(authorization._talker);
    }

    if (null != authorization._device) {
      _device = new Device(authorization._device);
    }
    _state = authorization._state;
    _code = authorization._code;
    // Shared, not copied: the copy and the source hold the same list and the same Scheme instance.
    _supportedSchemes = authorization._supportedSchemes;
    _scheme = authorization._scheme;
  }

  @JsonGetter
  public String getAccessToken() {
    return _accessToken;
  }

  @JsonGetter
  public String getAddress() {
    return _address;
  }

  @JsonGetter
  public String getCode() {
    return _code;
  }

  @JsonGetter
  public Device getDevice() {
    return _device;
  }

  @JsonGetter
  public Long getId() {
    return _id;
  }

  @JsonGetter
  public List<Membership> getMemberships() {
    return _memberships;
  }

  @JsonGetter
  public Scheme getScheme() {
    return _scheme;
  }

  @JsonGetter
  public String getScope() {
    return _scope;
  }

  @JsonGetter
  public AuthorizationInfo.VerificationStatus getState() {
    return _state;
  }

  @JsonGetter
  public List<String> getSupportedSchemes() {
    return _supportedSchemes;
  }

  @JsonGetter
  public Talker getTalker() {
    return _talker;
  }

  /**
   * The three state checks compare enum identity, so a null state makes all of them false.
   */
  public boolean isExpired() {
    return _state == AuthorizationInfo.VerificationStatus.expired;
  }

  public boolean isUnverified() {
    return _state == AuthorizationInfo.VerificationStatus.unverified;
  }

  public boolean isVerified() {
    return _state == AuthorizationInfo.VerificationStatus.verified;
  }

  /**
   * Requires a non-null stored code, because equals is called on it; a null token simply gives
   * false.
   */
  public boolean matchesVerificationToken(String token) {
    return getCode().equals(token);
  }

  public void setAccessToken(String accessToken) {
    _accessToken = accessToken;
  }

  public void setAddress(String address) {
    _address = address;
  }

  public void setCode(String _code) {
    this._code = _code;
  }

  public void setDevice(Device _device) {
    this._device = _device;
  }

  public void setId(Long id) {
    _id = id;
  }

  public void setMemberships(List<Membership> memberships) {
    _memberships = memberships;
  }

  public void setScheme(Scheme scheme) {
    this._scheme = scheme;
  }

  public void setScope(String _scope) {
    this._scope = _scope;
  }

  public void setState(AuthorizationInfo.VerificationStatus state) {
    _state = state;
  }

  public void setSupportedSchemes(List<String> schemes) {
    _supportedSchemes = schemes;
  }

  public void setTalker(Talker talker) {
    _talker = talker;
  }

  /**
   * Prints every field except memberships, including the access token and the code as they are.
   */
  @Override public String toString() {
    return "Authorization{" +
            "_id=" + _id +
            ", _accessToken='" + _accessToken + '\'' +
            ", _address='" + _address + '\'' +
            ", _talker=" + _talker +
            ", _device=" + _device +
            ", _state=" + _state +
            ", _code='" + _code + '\'' +
            ", _scope='" + _scope + '\'' +
            ", _supportedSchemes='" + _supportedSchemes + '\'' +
            ", _scheme='" + _scheme + '\'' +
            '}';
  }
}
