/*
 * A bound service with no behaviour of its own: onBind hands every client the same static Binder,
 * so binding to it only keeps the service running while clients are bound.
 */
package com.prividor.android.customtabs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class KeepAliveService extends Service {
  private static final Binder binder = new Binder();

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }
}
