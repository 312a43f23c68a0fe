/*
 * Pairs a proximity-sensor listener with a PROXIMITY_SCREEN_OFF wake lock, which turns the screen
 * off while something is near the sensor. Callers set the listener, call startListening, then
 * acquire or release the lock as needed. stopListening unregisters the listener and drops the lock
 * reference, and the next startListening creates a new lock.
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import app.core.AccountManager;

public class  ProximityWakeLock {

    private SensorEventListener listener;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private WakeLock wakeLock;

    public ProximityWakeLock() {
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        wakeLock = createWakeLock();
    }

    private Context getContext() {
        return AccountManager.getInstance().getContext();
    }

    private WakeLock createWakeLock() {
        PowerManager pm = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE));

        int wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

        // The empty string is the wake lock's tag.
        return pm.newWakeLock(wakeLockFlag, "");
    }

    public void setListener(SensorEventListener listener) {
        this.listener = listener;
    }

    public boolean isWakeLockHeld() {
        return wakeLock != null && wakeLock.isHeld();
    }

    public void startListening() {
        if (wakeLock == null) {
            wakeLock = createWakeLock();
        }

        // Registers whichever listener was last set, so setListener has to be called first.
        sensorManager.registerListener(listener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    public void stopListening() {
        sensorManager.unregisterListener(listener);
        wakeLock = null;
    }

    public void acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }
}
