/*
 * Envelope subtype holding a list of Message objects, filled by Jackson from a response or set
 * directly; the list is kept as given rather than copied.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class MessagesEnvelope extends Envelope {

  private List<Message> _messages;

  public MessagesEnvelope() {}

  public MessagesEnvelope(List<Message> messages, int cachedContentRevision) {
    _messages = messages;
  }

  @JsonGetter
  public List<Message> getMessages() {
    return _messages;
  }

  public void setMessages(List<Message> _messages) {
    this._messages = _messages;
  }
}
