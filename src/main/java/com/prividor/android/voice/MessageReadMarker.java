package com.prividor.android.voice;

import app.core.AccountManager;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;

/*
 * Marks the voice assist messages as 'read'. This is done when the voice assist has finished
 * catching up on the message provided to it. That includes both audio (if any) and the text-to-
 * speech output of the message content.
 */
public class MessageReadMarker {

  private AccountManager app;

  public MessageReadMarker(AccountManager app) {
    this.app = app;
  }

  /**
   * Updates participation up to the conversation's last remote message id, covering the whole
   * conversation rather than this message alone. A missing conversation record throws
   * NullPointerException.
   */
  public void markAsRead(MessageInfo details) {
    long conversationId = details.getConversationId();
    ConversationInfo conversation =
        app.requireAccountData().getConversationRecordById(conversationId);
    app.updateParticipation(conversation, conversation.getLastRemoteMessageId());
  }
}
