package base.shared.core.realtime.presence;

/**
 * The stored MQTT configuration changed.
 */
public class MqttConfigChangedEvent {
}
