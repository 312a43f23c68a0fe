package base.shared.core.realtime.presence;

/**
 * The MQTT client connected or disconnected.
 */
public class MqttClientConnectionChangedEvent {
}
