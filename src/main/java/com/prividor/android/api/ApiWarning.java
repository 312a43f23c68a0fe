/*
 * Response object that carries only a warning message, mapped by Jackson through its getter and
 * setter.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class ApiWarning extends ResponseObject {
  private String _message;

  public ApiWarning() {
  }

  @JsonGetter
  public String getMessage() {
    return _message;
  }

  public void setMessage(String _message) {
    this._message = _message;
  }
}
