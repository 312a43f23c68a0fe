/*
 * Base response wrapper that pairs an HTTP status code with a Meta block, which may carry an
 * ApiError. hasError, getErrorMessage and shouldAlertUser each check for a null Meta and a null
 * error before reading them. getError reads Meta directly, so it needs a Meta to be set.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class Envelope extends ResponseObject {

  private int _httpStatusCode;
  private Meta _meta;

  public Envelope()
  {
    super();
  }

  public ApiError getError()
  {
    return _meta.getError();
  }

  public String getErrorMessage() {
    return _meta != null && _meta.getError() != null ? _meta.getError().getMessage() : null;
  }

  public int getHttpStatusCode()
  {
    return _httpStatusCode;
  }

  @JsonGetter
  public Meta getMeta()
  {
    return _meta;
  }

  public boolean hasError()
  {
    return _meta != null && _meta.getError() != null;
  }

  public boolean isSuccessful()
  {
    // Success means a 2xx code: 200 and 204 pass, while 199 and 304 fail. The 0 left by the no-arg
    // constructor never passes.
    return _httpStatusCode >= 200 && _httpStatusCode < 300;
  }

  public void setHttpStatusCode(int value)
  {
    _httpStatusCode = value;
  }

  public void setMeta(Meta value)
  {
    _meta = value;
  }

  public boolean shouldAlertUser()
  {
    return _meta != null && _meta.getError() != null && _meta.getError().shouldAlertUser();
  }

  @Override
  public String toString()
  {
    return "Envelope{" +
      "_meta=" + _meta +
      ", _httpStatusCode=" + _httpStatusCode +
      '}';
  }

  public Envelope(int httpStatusCode)
  {
    _httpStatusCode = httpStatusCode;
  }

  public Envelope(int httpStatusCode, Meta meta)
  {
    _httpStatusCode = httpStatusCode;
    _meta = meta;
  }
}
