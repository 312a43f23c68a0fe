package com.prividor.android.voice;

import org.joda.time.DateTime;

/**
 * Holder for one DateTime, set only in the constructor.
 */
public class DateTimeHolder {
  private DateTime time;

  public DateTimeHolder(DateTime time) {
    this.time = time;
  }

  public DateTime getTime() {
    return time;
  }
}
