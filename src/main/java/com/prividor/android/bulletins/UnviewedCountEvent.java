/*
 * Carries the count computed in UnviewedBulletinController.filterAndPostCount to event bus
 * subscribers.
 */
package com.prividor.android.bulletins;

public class UnviewedCountEvent {

  int count;

  public UnviewedCountEvent(int count) {
    this.count = count;
  }

  public int getCount() {
    return count;
  }

}
