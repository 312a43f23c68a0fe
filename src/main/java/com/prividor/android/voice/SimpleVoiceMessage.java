package com.prividor.android.voice;

/**
 * List item built from a fixed id, time and body. It is never from me, its key is always 1, and
 * its type is 0, so the controller treats it as non-voice and speaks its body.
 */
public class SimpleVoiceMessage implements ListItem {

  private long id;
  private String body;
  private long time;

  public SimpleVoiceMessage(long id, long time, String body) {
    this.id = id;
    this.body = body;
    this.time = time;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public long getTimestamp() {
    return time;
  }

  @Override
  public String getBody() {
    return body;
  }

  @Override
  public boolean isFromMe() {
    return false;
  }

  @Override
  public long getKey() {
    return 1L;
  }

  @Override
  public int getType() {
    return 0;
  }
}
