/*
 * Callable that, when called, sets a conversation's title through the account manager and returns
 * the same conversation object it was given.
 */
package com.prividor.android.conversation;

import java.util.concurrent.Callable;

import app.core.AccountManager;
import app.model2.ConversationInfo;

public final class ConversationCallable implements Callable {

  private final ConversationInfo conversation;
  private final String title;

  public ConversationCallable(ConversationInfo conversation, String title) {
    this.conversation = conversation;
    this.title = title;
  }

  @Override
  public final Object call() throws Exception {
    AccountManager.getInstance().updateConversationTitle(conversation, title);
    return conversation;
  }
}
