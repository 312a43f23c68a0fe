/*
 * Marks a talker mentioned in message text by a start and end index pair kept in a two-element
 * array. A Mention is built either from a MentionTalker and indices or through Builder, which
 * carries a talker id instead; both paths run the no-arg constructor first, so the array and
 * talker exist right after construction.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonGetter;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Mention extends ResponseObject {

  /**
   * Position 0 holds the start index and position 1 the end index.
   */
  private int[] _indices;
  private MentionTalker _talker;
  private long _talkerId;

  public Mention() {
    _indices = new int[2];
    _talker = new MentionTalker();
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * The id goes into _talkerId while _talker stays the empty MentionTalker from this(), whose id
   * is 0, so getTalker().getId() and getTalkerId() can differ.
   */
  public Mention(Builder builder) {
    this();
    this._talkerId = builder._talkerId;
    _indices[0] = builder._startIndex;
    _indices[1] = builder._endIndex;
  }

  /**
   * Here _talkerId stays 0; the id is reachable only through the given talker.
   */
  public Mention(MentionTalker talker, int startIndex, int endIndex) {
    this();
    this._talker = talker;
    _indices[0] = startIndex;
    _indices[1] = endIndex;
  }

  @JsonGetter("indices")
  public int[] getIndices() {
    return _indices;
  }

  @JsonGetter("talker")
  public MentionTalker getTalker() {
    return _talker;
  }

  public long getTalkerId() {
    return _talkerId;
  }

  public void setIndices(int[] indices) {
    this._indices = indices;
  }

  public void setTalker(MentionTalker talker) {
    this._talker = talker;
  }

  public void setTalkerId(long mentioneeId) {
    this._talkerId = mentioneeId;
  }

  @Override
  public String toString() {
    return "Mention{"
        + "\n"
        + "talker="
        + _talker
        + "\n"
        + "indices="
        + _indices
        + '}';
  }

  /**
   * Unset fields default to 0, so build() with only talkerId gives indices [0, 0].
   */
  public static final class Builder {
    private int _endIndex;
    private long _messageId;
    private int _startIndex;
    private long _talkerId;

    public Mention build() {
      return new Mention(this);
    }

    public Builder endIndex(int endIndex) {
      this._endIndex = endIndex;
      return this;
    }

    public Builder messageId(long messageId) {
      this._messageId = messageId;
      return this;
    }

    public Builder startIndex(int startIndex) {
      this._startIndex = startIndex;
      return this;
    }

    public Builder talkerId(long talkerId) {
      this._talkerId = talkerId;
      return this;
    }
  }
}
