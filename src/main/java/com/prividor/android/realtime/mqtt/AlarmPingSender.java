/*
 * Keeps an MQTT connection alive by sending Paho keepalive pings from AlarmManager broadcasts. The
 * code assumes init runs before start, because start reads the client comms and the action string
 * that init sets. start registers the receiver, builds the PendingIntent that schedule relies on,
 * and arms the first alarm. When an alarm fires, the receiver asks the client comms for a ping and
 * holds a partial wake lock until the ping token's listener reports success or failure. stop
 * cancels the alarm, unregisters the receiver and drops any wake lock still held.
 */
package com.prividor.android.realtime.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import app.core.AccountManager;
import app.core.AppLogger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/*
 * Schedules MQTT keepalive pings through the AlarmManager so the connection is not dropped for
 * lack of activity during the keepalive interval.
 */
public class AlarmPingSender implements MqttPingSender {

    private ClientComms _clientComms;
    private BroadcastReceiver _broadcastReceiver;
    private PendingIntent _pendingIntent;
    /**
     * Becomes true only at the end of start, and stop checks it so that unregisterReceiver is
     * called only for a receiver that start registered.
     */
    private volatile boolean hasStarted = false;
    private PowerManager.WakeLock _wakelock;
    /**
     * Built from the acquire time and passed to AppLogger at both start and stop, so each logged
     * wake lock start is paired with its stop.
     */
    private String _wakelockId;
    static final String TAG = "AlarmPingSender";
    private static final boolean DEBUG = false;
    /**
     * Set by init to "AlarmPingSender" plus the client ID, so client ID "abc" gives
     * "AlarmPingSenderabc". It serves as both the broadcast action and the wake lock tag, which
     * gives each client its own alarm.
     */
    private String _intentFilterAction;
    private Context _context;

    public AlarmPingSender() {
        _context = AccountManager.getInstance().getContext();
    }

    class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Hold a wake lock until the ping completes; the listener releases it.
            try {
                // A null token leaves nothing to wait on, so the method returns without taking a
                // wake lock.
                final IMqttToken token = _clientComms.checkForActivity();
                if (token == null) { return; }

                // The lock is taken before the callback is attached so that the listener finds a
                // held lock to release.
                acquireWakelock();

                token.setActionCallback(new TowerPingActionListener());
            } catch (Exception e) {
                // Releasing here keeps a failed ping from leaving the device awake before the
                // exception is rethrown.
                releaseWakelock();
                throw e;
            }
        }

    }

    /**
     * Shares the object lock with acquireWakelock, so the receiver, the listener and stop cannot
     * interleave their check, release and reset. The field is cleared even when the lock is not
     * held, so the next acquire creates a fresh lock.
     */
    synchronized private void releaseWakelock() {
        if (_wakelock != null && _wakelock.isHeld()) {
            AppLogger.stopWakeLock(_wakelockId);
            _wakelockId = null;
            _wakelock.release();
        }
        _wakelock = null;
    }

    /**
     * The lock is created once and then acquired only if not already held, with no timeout. It
     * therefore stays held until releaseWakelock runs.
     */
    synchronized public void acquireWakelock() {
        if (_wakelock == null) {
            PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
            _wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, _intentFilterAction);
        }

        if (!_wakelock.isHeld()) {
            long now = System.currentTimeMillis();
            _wakelockId = "AlarmPingSender" + now;
            AppLogger.startWakeLock(_wakelockId, now);

            _wakelock.acquire();
        }
    }

    /**
     * Binds to the client comms and creates the alarm receiver.
     */
    @Override
    public void init(ClientComms clientComms) {
        _clientComms = clientComms;
        _intentFilterAction = "AlarmPingSender" + _clientComms.getClient().getClientId();
        _broadcastReceiver = new AlarmReceiver();
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // RTC_WAKEUP uses wall-clock time, so a delay of 60000 ms fires one minute after now.
        long nextAlarmInMilliseconds = System.currentTimeMillis() + delayInMilliseconds;

        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);

        // On API 31 and later without exact-alarm permission, the alarm falls back to an inexact
        // one that may still fire in idle. API 23 and later gets an exact alarm that fires in
        // idle, and older versions use plain setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, _pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, _pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, _pendingIntent);
        }
    }

    /**
     * Registers the alarm receiver and schedules the first ping.
     */
    @Override
    public void start() {
        String action = _intentFilterAction;

        AppLogger.logDebug(TAG, "Register AlarmReceiver with action = " + action, new Object[]{});
        // The receiver is registered first, so it is already listening before any alarm can fire
        // the PendingIntent.
        _context.registerReceiver(_broadcastReceiver, new IntentFilter(action));

        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent for the same
        // action on later calls. That lets stop cancel exactly this alarm.
        _pendingIntent = PendingIntent.getBroadcast(_context, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);

        // The first ping is placed one keepalive interval from now, using the value the client
        // comms reports.
        schedule(_clientComms.getKeepAlive());
        hasStarted = true;
    }

    @Override
    public void stop() {
        AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        // The null check covers stop being called before start ever created the PendingIntent.
        if (_pendingIntent != null) {
            alarmManager.cancel(_pendingIntent);
        }

        AppLogger.logDebug(TAG, "Unregister AlarmReceiver with action" + _intentFilterAction, new Object[]{});
        if (hasStarted) {
            hasStarted = false;
            try {
                _context.unregisterReceiver(_broadcastReceiver);
            } catch (Exception e) {
                AppLogger.logDebug(TAG, "Error registering the BroadcastReceiver", new Object[]{e});
            }
        }

        releaseWakelock();
    }

    /**
     * Both outcomes release the lock taken in onReceive, so a failed ping does not keep the device
     * awake.
     */
    private class TowerPingActionListener implements IMqttActionListener {
        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            releaseWakelock();
        }

        @Override
        public void onSuccess(IMqttToken token) {
            releaseWakelock();
        }

    }

    public boolean isDebug() {
        return DEBUG;
    }
}
