package com.prividor.android.voice;

import app.model2.ConversationInfo;

/**
 * Holder for one conversation, set only in the constructor.
 */
public class ConversationHolder {

  private ConversationInfo conversation;

  public ConversationHolder(ConversationInfo details) {
    conversation = details;
  }

  public ConversationInfo getConversation() {
    return conversation;
  }
}
