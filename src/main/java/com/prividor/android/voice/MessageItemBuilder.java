package com.prividor.android.voice;

import java.util.ArrayList;
import java.util.List;

import app.cache.query.ConversationStore;
import app.core.AccountManager;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;

/**
 * Builds voice-assist list items from the unread messages of favorite conversations, skipping
 * status-style messages. MessageReadMarker marks them read once read aloud.
 */
public class MessageItemBuilder {

  private ConversationStore database;

  public MessageItemBuilder(ConversationStore database) {
    this.database = database;
  }

  public List<MessageListItem> buildItems() {
    List<MessageListItem> itemsList = new ArrayList<>();

    List<ConversationInfo> conversations = loadConversations();
    List<MessageInfo> messages;
    Contact foundContact;
    for (ConversationInfo conversation : conversations) {
      messages = loadMessagesFor(conversation.getLocalId());
      for (MessageInfo details : messages) {
        if (isStatusMessage(details)) {
          continue;
        }
        foundContact = findConversation(details.getContactId());
        // A message whose contact record is missing is kept only while the app is in the
        // background, so the item's contact may then be null.
        if (foundContact != null || AccountManager.isAppBackground()) {
          itemsList.add(new MessageListItem(conversation, details, foundContact));
        }
      }
    }
    return itemsList;
  }

  private List<ConversationInfo> loadConversations() {
    return database.getFavoriteConversationCursor().readAll();
  }

  private List<MessageInfo> loadMessagesFor(long conversationId) {
    return database.getUnreadMessages(conversationId, 7);
  }

  private boolean isStatusMessage(MessageInfo details) {
    // getStyle() must not return null, or equals throws NullPointerException.
    return details.getStyle().equals("status");
  }

  private Contact findConversation(long contactId) {
    return database.getContactById(contactId);
  }
}
