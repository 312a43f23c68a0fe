package base.shared.core.realtime.presence;

/**
 * The MQTT client subscribed to or unsubscribed from a topic.
 */
public class MqttSubscriptionChangedEvent {
}
