package app.realtime.presence;

import com.prividor.android.realtime.MessageWrapperOuterClass;
import com.prividor.android.realtime.mqtt.MqttClientImpl;

/**
 * A call message received over MQTT, with its sender: the last level of the topic it came on
 * (talkers/<recipient>/notifications/callsv2/<sender>).
 */
public class MessageResource {
    private final String conversationId;
    private final MessageWrapperOuterClass.MessageWrapper message;

    public MessageResource(String topic, MessageWrapperOuterClass.MessageWrapper message) {
        this.conversationId = MqttClientImpl.decodeTopic(topic.substring(topic.lastIndexOf('/') + 1));
        this.message = message;
    }

    public String getConversationId() {
        return conversationId;
    }

    public MessageWrapperOuterClass.MessageWrapper getMessage() {
        return message;
    }
}
