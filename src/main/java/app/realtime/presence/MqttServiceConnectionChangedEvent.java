package app.realtime.presence;

/**
 * The MQTT connection service was set up or reset.
 */
public class MqttServiceConnectionChangedEvent {
}
