package app.realtime.presence;

/**
 * A wake lock was taken or released, so the device information shown changed.
 */
public class DeviceInfoChangedEvent {
}
