package app.model;

import app.model2.MessageInfo;

public class DeleteMessageEvent {
    MessageInfo message;

    public MessageInfo getMessage() {
        return this.message;
    }

    /**
     * The message field is package-visible and non-final, so it can be reassigned.
     */
    public DeleteMessageEvent(MessageInfo messageInfo) {
        this.message = messageInfo;
    }
}
