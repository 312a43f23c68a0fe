package app.realtime.presence;

/**
 * The MQTT client subscribed to or unsubscribed from a topic.
 */
public class MqttSubscriptionChangedEvent {
}
