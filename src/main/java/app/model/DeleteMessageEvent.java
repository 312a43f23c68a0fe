package app.model;

import app.model2.MessageInfo;

public class DeleteMessageEvent {
    MessageInfo sink;

    public MessageInfo getSink() {
        return this.sink;
    }

    /**
     * The sink field is package-visible and non-final, so it can be reassigned.
     */
    public DeleteMessageEvent(MessageInfo messageInfo) {
        this.sink = messageInfo;
    }
}
