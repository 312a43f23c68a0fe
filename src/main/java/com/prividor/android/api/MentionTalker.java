/*
 * Carries the numeric id of a mentioned talker for JSON; an instance made without an id holds 0.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class MentionTalker extends ResponseObject {

  private long _id;

  public MentionTalker() {}

  public MentionTalker(long id) {
    this._id = id;
  }

  @JsonGetter
  public long getId() {
    return _id;
  }

  public void setId(long id) {
    this._id = id;
  }
}
