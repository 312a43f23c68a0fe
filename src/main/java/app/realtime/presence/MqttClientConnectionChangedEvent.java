package app.realtime.presence;

/**
 * The MQTT client connected or disconnected.
 */
public class MqttClientConnectionChangedEvent {
}
