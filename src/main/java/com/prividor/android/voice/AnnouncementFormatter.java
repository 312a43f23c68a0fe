package com.prividor.android.voice;

import android.content.Context;
import android.net.Uri;

import com.prividor.android.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.cache.query.VoiceAssistSettings;
import app.model2.MessageInfo;

/**
 * Turns message list items into spoken text. The wording depends on the previous announced item
 * and on the user's voice setting for incoming or own messages.
 */
public class AnnouncementFormatter {

  private Context context;
  private Pattern urlPattern;
  private VoiceAssistSettings preferences;

  public AnnouncementFormatter(Context context) {
    this(context, new VoiceAssistSettings(context));
  }

  public AnnouncementFormatter(Context context, VoiceAssistSettings preferences) {
    this.context = context;
    urlPattern = Pattern.compile(
        "((http:\\/\\/|https:\\/\\/)?(www.)?(([a-zA-Z0-9-]){1,}\\.){1,}([a-zA-Z]){2,6}(\\/([a-zA-Z-_\\/\\.0-9#:?=&%;,]*)?)?)");
    this.preferences = preferences;
  }

  /**
   * The order of checks matters. Same source within the smart window reads media as a short
   * "received" phrase and other messages as bare text. Same conversation within the window gets a
   * direct announcement. Otherwise the choice is between one-to-one and group. previousMessage may
   * be null: both same-source and same-conversation checks then return false, which keeps
   * isWithinSmartWindow from dereferencing it.
   */
  public String buildAnnouncement(MessageListItem message, MessageListItem previousMessage) {
    boolean sameSource = isSameSource(message, previousMessage);
    if (sameSource && isWithinSmartWindow(message, previousMessage)
        && isMediaMessage(message.getDetails())) {
      return describeReceivedMessage(message);
    } else if (sameSource && isWithinSmartWindow(message, previousMessage)) {
      return getMessageText(message);
    } else if (isSameConversation(message, previousMessage)
        && isWithinSmartWindow(message, previousMessage)) {
      return getDirectAnnouncement(message);
    } else if (message.getMessage().isOneToOne()) {
      return getDirectAnnouncement(message);
    } else {
      return getGroupAnnouncement(message);
    }
  }

  private String getGroupAnnouncement(MessageListItem message) {
    String voiceLabel = getVoiceLabel(message);
    String announcement;
    // A setting equal to the "never" string, ignoring case, reads only the message text, with no
    // names.
    if (voiceLabel.equalsIgnoreCase(
        context.getString(R.string.voice_assist_messages_settings_never))) {
      announcement = String.format("%s", getMessageText(message));
    } else {
      announcement = describeGroupMessage(message);
    }
    return announcement;
  }

  private String getDirectAnnouncement(MessageListItem message) {
    String voiceLabel = getVoiceLabel(message);
    String announcement;
    if (voiceLabel.equalsIgnoreCase(
        context.getString(R.string.voice_assist_messages_settings_never))) {
      announcement = String.format("%s", getMessageText(message));
    } else {
      announcement = describeSentMessage(message);
    }
    return announcement;
  }

  private boolean isTwoLetterCode(String suffix) {
    return suffix.length() == 2;
  }

  /**
   * The matcher scans the original text. replace rewrites every occurrence of the matched URL, so
   * a repeated link is rewritten on its first match.
   */
  private String linkifyUrls(String messageText) {
    Matcher matcher = urlPattern.matcher(messageText);
    String urlString;
    String linkedText;
    while (matcher.find()) {
      urlString = matcher.group(0);
      linkedText = describeLink(urlString);
      messageText = messageText.replace(urlString, linkedText);
    }
    return messageText;
  }

  private String describeSentMessage(MessageListItem message) {
    MessageInfo details = message.getDetails();
    if (details.isImage()) {
      return context.getString(R.string.voice_assist_sent_image, getConversationName(message));
    } else if (details.isVideo()) {
      return context.getString(R.string.voice_assist_sent_video, getConversationName(message));
    } else if (details.isFile()) {
      return context.getString(R.string.voice_assist_sent_file, getConversationName(message));
    } else if (details.isLocation()) {
      return context
          .getString(R.string.voice_assist_shared_location, getConversationName(message));
    } else {
      return context.getString(R.string.voice_assist_says, getConversationName(message),
                               getMessageText(message));
    }
  }

  private String describeGroupMessage(MessageListItem message) {
    MessageInfo details = message.getDetails();
    if (details.isImage()) {
      return context.getString(R.string.voice_assist_sent_image_group,
        getConversationName(message),
        getSenderName(message));
    } else if (details.isVideo()) {
      return context.getString(R.string.voice_assist_sent_video_group, getConversationName(message),
                               getSenderName(message));
    } else if (details.isFile()) {
      return context.getString(R.string.voice_assist_sent_file_group, getConversationName(message),
                               getSenderName(message));
    } else if (details.isLocation()) {
      return context
          .getString(R.string.voice_assist_shared_location_group, getConversationName(message),
                     getSenderName(message));
    } else {
      return context.getString(R.string.voice_assist_says_group, getConversationName(message),
                               getSenderName(message), getMessageText(message));
    }
  }

  private String describeReceivedMessage(MessageListItem message) {
    return
        context.getString(R.string.voice_assist_youve_received, getMessageText(message));
  }

  private String describeLink(String urlString) {
    Uri newUri = Uri.parse(urlString);
    if (newUri.getHost() == null) {
      newUri = Uri.parse("http://" + urlString);
    }
    String host = newUri.getHost();
    String returnString = "";
    String[] parts = host.split("\\.");
    String[] returnParts = new String[parts.length];
    int validSuffixLength =
        isTwoLetterCode(parts[parts.length - 1]) ? 4 : 3;
    int start;
    for (int i = parts.length - 1; i >= 0; i--) {
      start = parts.length - i;
      if (start > validSuffixLength) {
        break;
      } else if (i == 0 && parts[i].matches("^(www|www?\\d|m|mobile)$")) {
        break;
      }
      returnParts[i] = parts[i];
    }
    for (String part : returnParts) {
      if (part != null) {
        returnString += part + ".";
      }
    }
    // Drops the trailing dot left by joining the parts.
    host = returnString.replaceAll("\\.$", "");
    return context.getString(R.string.voice_assist_link_to, host);
  }

  /**
   * Own messages use the voice messages setting; all others use the messages setting.
   */
  public String getVoiceLabel(MessageListItem details) {
    String setting;
    if (details.isFromMe()) {
      setting = preferences.getVoiceMessagesSetting();
    } else {
      setting = preferences.getMessagesSetting();
    }
    return setting;
  }

  private String getConversationName(MessageListItem message) {
    return message.getContact().getNickname();
  }

  private String getSenderName(MessageListItem message) {
    return message.getMessage().getDisplayName();
  }

  /**
   * Checks run in this order, so a message with several type flags uses the first match. Audio
   * yields an empty string. Text bodies have their URLs replaced by link phrases.
   */
  private String getMessageText(MessageListItem message) {
    MessageInfo details = message.getDetails();
    if (details.isImage()) {
      return context.getString(R.string.voice_assist_image);
    } else if (details.isVideo()) {
      return context.getString(R.string.voice_assist_video);
    } else if (details.isFile()) {
      return context.getString(R.string.voice_assist_file);
    } else if (details.isLocation()) {
      return context.getString(R.string.voice_assist_location);
    } else if (details.isAudio()) {
      // Audio messages have no text to read out.
      return "";
    }
    return linkifyUrls(message.getBody());
  }

  private boolean isMediaMessage(MessageInfo details) {
    return (details.isLocation() || details.isImage() || details.isVideo() ||
            details.isFile());
  }

  /**
   * Same source means same conversation and equal contact creation times. A null previous item
   * gives false.
   */
  private boolean isSameSource(MessageListItem currentMessage, MessageListItem previousMessage) {
    return previousMessage != null &&
           isSameConversation(currentMessage, previousMessage) &&
           currentMessage.getContact().getCreatedAt() == previousMessage.getContact().getCreatedAt();
  }

  private boolean isSameConversation(MessageListItem currentMessage,
                                     MessageListItem previousMessage) {
    return previousMessage != null &&
           currentMessage.getMessage().getLocalId() == previousMessage.getMessage()
               .getLocalId();
  }

  /**
   * Only the "smart" setting enables the window. The position (stamped when announced) is
   * preferred over the timestamp. For example, previous 1,000,000 and current 1,100,000 give
   * 100,000 ms, which is under the 120,000 ms (2 minute) limit. previousItem must not be null.
   */
  private boolean isWithinSmartWindow(MessageListItem details, MessageListItem previousItem) {
    String label = getVoiceLabel(details);
    boolean iteratorIsSmart = label.equalsIgnoreCase(context.getString(R.string
                                                           .voice_assist_messages_settings_smart));
    boolean isWithinTimeLimit;
    if (iteratorIsSmart) {
      long currentTime =
          details.getPosition() != null ? details.getPosition() : details.getTimestamp();
      long previousTime =
          previousItem.getPosition() != null ? previousItem.getPosition() :
              previousItem.getTimestamp();
      long elapsedTime = currentTime - previousTime;
      isWithinTimeLimit = elapsedTime < 120000;
    } else {
      isWithinTimeLimit = false;
    }
    return isWithinTimeLimit;
  }
}
