/*
 * Tracks whether a phone call is in progress by combining the app's own call flag with native
 * telephony state, and passes call endings on to Rx subscribers. When telephony is available, the
 * context constructor seeds the flag from TelephonyManager and registers a receiver for phone
 * state broadcasts; it also subscribes to the app event bus for VoIP and group call endings.
 * release undoes both registrations.
 */
package com.prividor.android.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.prividor.android.notifications.NotificationService;

import de.greenrobot.event.EventBus;

import app.core.AccountManager;
import app.core.AppLogger;
import app.sessions.VoipCallEndedEvent;
import app.sessions.PhoneCallEndedEvent;
import app.sessions.GroupCallDisconnectedEvent;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

/**
 * Monitors the native call state on the phone. This class listens for telephony state changes
 * when telephony is available.
 */
public class CallStateMonitor {

  private static final String TAG = "";

  private BroadcastReceiver phoneStateReceiver;

  /**
   * Each holds the emitter of the most recent subscription; a new subscribe replaces it, so only
   * that subscriber receives events.
   */
  private Emitter<Void> ringingEmitter;
  private Emitter<Void> callEndedEmitter;

  private AccountManager app;

  private Context context;

  /**
   * True from a RINGING or OFFHOOK broadcast until the next IDLE, so that an IDLE can be
   * recognised as the end of a call.
   */
  private boolean inCall = false;

  public CallStateMonitor(Context context) {
    this.context = context;
    if (hasTelephony()) {
      registerPhoneStateReceiver(this.context);
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // Seeds the flag so that an IDLE for a call already under way when the monitor was built
      // still counts as a call end.
      inCall = tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK ||
          tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    getEventBus().register(this);
  }

  /**
   * Builds a monitor with no receiver and no event bus registration; isInCall then reflects only
   * the app-level flag.
   */
  public CallStateMonitor() {
    // do nothing
  }

  private boolean hasTelephony() {
    return getApp().getPermissionManager().isTelephonyAvailable();
  }

  private AccountManager getApp() {
    if (app == null) {
      app = AccountManager.getInstance();
    }

    return app;
  }

  private EventBus getEventBus() {
    return getApp().getEventBus();
  }

  public boolean isInCall() {
    return getApp().isInCall() || this.inCall;
  }

  public Observable<Void> ringingObservable() {
    return Observable.create(new Action1<Emitter<Void>>() {
      @Override
      public void call(Emitter<Void> emitter) {
        ringingEmitter = emitter;
      }
    }, Emitter.BackpressureMode.LATEST);
  }

  public Observable<Void> callEndedObservable() {
    return Observable.create(new Action1<Emitter<Void>>() {
      @Override
      public void call(Emitter<Void> emitter) {
        callEndedEmitter = emitter;
      }
    }, Emitter.BackpressureMode.LATEST);
  }

  public void release() {
    if(phoneStateReceiver != null) {
      try {
        context.unregisterReceiver(phoneStateReceiver);
        phoneStateReceiver = null;
      }catch (IllegalArgumentException exception){
        // unregisterReceiver throws IllegalArgumentException for a receiver it does not know; that
        // is logged, not propagated.
        AppLogger.logInfo(TAG, "unregister receiver error :" + exception);
      }
    }
    getEventBus().unregister(this);
  }

  private void notifyCallEnded() {
    if (callEndedEmitter != null) {
      callEndedEmitter.onNext(null);
    }
  }

  /**
   * Methods named onEventMainThread are EventBus handlers run on the main thread; a
   * ClearNotificationsEvent makes the ringing stream emit.
   */
  public void onEventMainThread(NotificationService.ClearNotificationsEvent event) {
    if (ringingEmitter != null) {
      ringingEmitter.onNext(null);
    }
  }

  public void onEventMainThread(VoipCallEndedEvent event){
    notifyCallEnded();
  }

  public void onEventMainThread(GroupCallDisconnectedEvent event){
    notifyCallEnded();
  }

  private void registerPhoneStateReceiver(Context context) {
    phoneStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction().compareToIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED) == 0) {
          String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
          handlePhoneState(phoneState);
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    context.registerReceiver(phoneStateReceiver, intentFilter);
  }

  /**
   * Example: RINGING, then OFFHOOK, then IDLE sets the flag twice, then posts one
   * PhoneCallEndedEvent and emits once; an IDLE with no prior call only clears the flag. Null and
   * unrecognised states are ignored.
   */
  void handlePhoneState(String phoneState) {
    if (phoneState == null) {
      return;
    }

    if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) ||
        phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
      this.inCall = true;
    } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
      if (this.inCall) {
        getEventBus().post(new PhoneCallEndedEvent());
        notifyCallEnded();
      }

      this.inCall = false;
    }

  }
}
