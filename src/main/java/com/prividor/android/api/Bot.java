/*
 * Bot profile in API responses, holding an address, an avatar URL, a click action, a first and
 * last name and a numeric id. Jackson reads each field through its JsonGetter getter and writes it
 * through a plain setter. The id is a primitive long, so it reads 0 when never set, while the
 * string fields stay null.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class Bot extends ResponseObject {
  private String _address;
  private String _avatarUrl;
  private String _clickAction;
  private String _firstName;
  private long _id;
  private String _lastName;

  public Bot() {
  }

  @JsonGetter
  public String getAddress() {
    return _address;
  }

  @JsonGetter
  public String getAvatarUrl() {
    return _avatarUrl;
  }

  @JsonGetter
  public String getClickAction() {
    return _clickAction;
  }

  @JsonGetter
  public String getFirstName() {
    return _firstName;
  }

  @JsonGetter
  public long getId() {
    return _id;
  }

  @JsonGetter
  public String getLastName() {
    return _lastName;
  }

  public void setAddress(String _address) {
    this._address = _address;
  }

  public void setAvatarUrl(String _avatarUrl) {
    this._avatarUrl = _avatarUrl;
  }

  public void setClickAction(String _clickAction) {
    this._clickAction = _clickAction;
  }

  public void setFirstName(String _firstName) {
    this._firstName = _firstName;
  }

  public void setId(long _id) {
    this._id = _id;
  }

  public void setLastName(String _lastName) {
    this._lastName = _lastName;
  }
}
