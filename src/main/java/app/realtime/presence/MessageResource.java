package app.realtime.presence;

import com.prividor.android.realtime.MessageWrapperOuterClass;

/**
 * A call message received over MQTT, with the topic it came on.
 */
public class MessageResource {
    private final String conversationId;
    private final MessageWrapperOuterClass.MessageWrapper message;

    public MessageResource(String conversationId, MessageWrapperOuterClass.MessageWrapper message) {
        this.conversationId = conversationId;
        this.message = message;
    }

    public String getConversationId() {
        return conversationId;
    }

    public MessageWrapperOuterClass.MessageWrapper getMessage() {
        return message;
    }
}
