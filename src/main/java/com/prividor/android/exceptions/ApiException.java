/*
 * Reports a failed API request, carrying the request type and, when there is one, the response
 * envelope. The status checks read the HTTP status from the envelope and are false when the
 * exception wraps a cause instead, since that form has no envelope. The static require helpers
 * check parsed responses and throw InvalidResponseException when a check fails.
 */
package com.prividor.android.exceptions;

import com.prividor.android.api.ApiError;
import com.prividor.android.api.PrividorClient;
import com.prividor.android.api.Envelope;

public class ApiException extends PrividorException {

  public static class InvalidResponseException extends ApiException {
    public InvalidResponseException(PrividorClient.RequestType requestType, Envelope envelope,
        String message) {
      super(requestType, envelope, message);
    }
  }

  /**
   * An existing ApiException is passed through unchanged, keeping its own request type rather than
   * the one given here.
   */
  public static ApiException wrap(PrividorClient.RequestType requestType, Exception cause) {
    return (cause instanceof ApiException) ? ((ApiException) cause)
        : new ApiException(requestType, cause);
  }

  private PrividorClient.RequestType requestType;
  private Envelope envelope;

  /**
   * This and the other status checks go through hasHttpStatus, so they are all false when the
   * envelope is null.
   */
  public boolean isUnauthorized() {
    return hasHttpStatus(401);
  }

  public boolean isNotFound () {
    return hasHttpStatus(404);
  }

  public boolean isUnprocessable () {
    return hasHttpStatus(422);
  }

  public boolean isTooManyRequests() {
    return hasHttpStatus(429);
  }

  public boolean isForbidden () {
    return hasHttpStatus(403);
  }

  /**
   * Each missing level, whether envelope or error, gives false rather than an exception.
   */
  public boolean isSchemeFailure() {
    Envelope envelope = getEnvelope();
    if (envelope == null) {
      return false;
    }
    ApiError error = envelope.getError();
    if (error == null) {
      return false;
    }
    return error.isSchemeFailure();
  }

  public boolean shouldAlertUser() {
    return envelope != null && envelope.shouldAlertUser();
  }

  public boolean hasHttpStatus(int status) {
    return envelope != null && envelope.getHttpStatusCode() == status;
  }

  public String getErrorCode() {
    // Null when there is no envelope or the envelope reports no error.
    return (envelope != null) && envelope.hasError() ? envelope.getError().getCode() : null;
  }

  public PrividorClient.RequestType getRequestType() {
    return requestType;
  }

  public Envelope getEnvelope() {
    return envelope;
  }

  /**
   * The envelope must not be null, since its class name goes into the message, which is built even
   * when the field is present; the message ends with ":" followed by the field name.
   */
  public static void requireResponseField(PrividorClient.RequestType requestType, Object field,
      Envelope envelope, String name) throws InvalidResponseException {
    requireValid(requestType, field != null, envelope,
        "Expected " + envelope.getClass().getSimpleName() + " response to contain :" + name);
  }

  public static void requireValid(PrividorClient.RequestType requestType, boolean condition,
      Envelope envelope, String message) throws InvalidResponseException {
    if (!condition) {
      throw new InvalidResponseException(requestType, envelope, message);
    }
  }

  public ApiException (PrividorClient.RequestType requestType, Envelope envelope) {
    this(requestType, envelope, null);
  }

  public ApiException(PrividorClient.RequestType requestType, Envelope envelope, String message) {
    // The envelope's error message is used only when no message was given.
    super(message == null && envelope != null ? envelope.getErrorMessage() : message);
    this.requestType = requestType;
    this.envelope = envelope;
  }

  public ApiException (Envelope envelope) {
    this(null, envelope);
  }

  /**
   * Reached through wrap, which is the only caller shown here; this form leaves the envelope null.
   */
  private ApiException(PrividorClient.RequestType requestType, Throwable cause) {
    super(cause);
    this.requestType = requestType;
  }
}
