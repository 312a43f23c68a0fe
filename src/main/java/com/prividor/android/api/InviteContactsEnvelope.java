/*
 * Wraps a list of address strings so Jackson writes them as one object with an addresses property;
 * the list is kept as given, not copied.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class InviteContactsEnvelope {

  private final List<String> _addresses;

  public InviteContactsEnvelope(List<String> addresses) {
    this._addresses = addresses;
  }

  @JsonGetter
  public List<String> getAddresses() {
    return _addresses;
  }
}
