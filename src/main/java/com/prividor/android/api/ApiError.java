/*
 * Error payload from the API, holding a code, a message and an alert flag; the constants name the
 * codes the client recognises. shouldAlertUser combines the server's alertUser flag with a fixed
 * set of codes that always warrant an alert.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.Set;

import app.core.util.CollectionUtils;

public class ApiError extends ResponseObject {

  public static final String PARAMS_MISSING = "params_missing";
  public static final String PARAMS_INVALID = "params_invalid";
  public static final String NOT_FOUND = "not_found";
  public static final String RECORD_NOT_FOUND = "record_not_found";
  public static final String DOMAIN_BLOCKED = "domain_blocked";
  public static final String CANNOT_CALL_GROUP = "cannot_call_group";
  public static final String EXPIRED_VERIFICATION = "expired_verification";
  public static final String TOO_MANY_CODE_ATTEMPTS = "too_many_code_attempts";
  public static final String INVALID_VERIFICATION_CODE = "invalid_verification_code";
  public static final String TRIAL_EXPIRED = "trial_expired";
  public static final String DEACTIVATED_TALKERS = "deactivated_talkers";
  public static final String SCHEME_FAILURE = "scheme_selection_failure";
  public static final String RECORD_INVALID = "record_invalid";
  public static final String UPDATE_REQUIRED = "update_required";
  public static final String PHONE_NUMBER_UNVERIFIED = "phone_number_unverified";

  /**
   * These codes trigger an alert even when the server's alertUser flag is false.
   */
  private static final Set<String> ALERT_CODES = CollectionUtils.setOf(
          DOMAIN_BLOCKED, UPDATE_REQUIRED);

  private boolean _alertUser;
  private String _code;
  private String _message;

  public ApiError() {
  }

  @JsonGetter
  public boolean getAlertUser() {
    return _alertUser;
  }

  @JsonGetter
  public String getCode() {
    return _code;
  }

  @JsonGetter
  public String getMessage() {
    return _message;
  }

  /**
   * The constant is the receiver, so a null code gives false instead of throwing.
   */
  public boolean isSchemeFailure() {
    return SCHEME_FAILURE.equals(getCode());
  }

  public void setAlertUser(boolean _alertUser) {
    this._alertUser = _alertUser;
  }

  public void setCode(String _code) {
    this._code = _code;
  }

  public void setMessage(String _message) {
    this._message = _message;
  }

  /**
   * For example, code "update_required" with alertUser false returns true, while code "not_found"
   * with alertUser false returns false.
   */
  public boolean shouldAlertUser() {
    return ALERT_CODES.contains(_code) || _alertUser;
  }
}
