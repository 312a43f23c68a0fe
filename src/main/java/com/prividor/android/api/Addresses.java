/*
 * Response object wrapping an array of address strings, mapped through getAddresses. Both the
 * constructor and the setter store the array reference as given.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class Addresses extends ResponseObject {
  private String[] _addresses;

  public Addresses() {
  }

  public Addresses(String[] addresses) {
    _addresses = addresses;
  }

  @JsonGetter
  public String[] getAddresses() {
    return _addresses;
  }

  public void setAddresses(String[] addresses) {
    _addresses = addresses;
  }
}
