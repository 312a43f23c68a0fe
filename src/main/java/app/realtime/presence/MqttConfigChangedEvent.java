package app.realtime.presence;

/**
 * The stored MQTT configuration changed.
 */
public class MqttConfigChangedEvent {
}
