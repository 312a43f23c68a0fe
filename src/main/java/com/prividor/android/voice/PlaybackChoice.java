package com.prividor.android.voice;

/**
 * Event carrying the user's yes or no answer to the playback prompt.
 */
public class PlaybackChoice {

  private boolean confirmed;

  public PlaybackChoice(boolean value) {
    confirmed = value;
  }

  public boolean isConfirmed() {
    return confirmed;
  }
}
