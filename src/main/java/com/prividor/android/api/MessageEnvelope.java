/*
 * Envelope subtype holding a single Message, which Jackson fills from a response or a caller
 * passes in directly.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

public class MessageEnvelope extends Envelope {

  private Message _message;

  public MessageEnvelope() {}

  public MessageEnvelope(Message message) {
    _message = message;
  }

  @JsonGetter
  public Message getMessage() {
    return _message;
  }

  public void setMessage(Message _message) {
    this._message = _message;
  }
}
