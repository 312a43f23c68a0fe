/*
 * Long-press menus for a message in a conversation screen. Each show method inflates a title with
 * the message time and builds its label list from string resources. On a tap it compares the
 * tapped label against each action's string, ignoring case, to pick which ConversationFragment
 * method to call. Dispatch therefore depends on label text rather than position, so two actions
 * sharing a label would resolve to whichever check comes first. Every show method returns true
 * after showing its dialog.
 */
package com.prividor.android.conversation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.prividor.android.R;

import java.util.ArrayList;
import java.util.List;

import app.model2.MessageInfo;
import app.util.TimeFormats;

public class MessageDialogs {

  /**
   * Menu for the user's own messages: Copy, then Edit when canEdit, Reply, Forward unless the
   * message is a thumbs-up, and Delete when canDelete.
   */
  public static boolean showMessageMenu(final MessageInfo message, final boolean canDelete, final boolean canEdit,
                                        final ConversationFragment fragment) {
    View titleView = View.inflate(fragment.getActivity(), R.layout.dialog_copy_message_title, null);
    ((TextView) titleView.findViewById(R.id.copy_message_timestamp)).setText(
      TimeFormats.formatMessageTime(fragment.getActivity(), message.getTimestamp(), false));

    final Resources resources = fragment.getResources();
    final CharSequence[] items = buildSentItems(resources, message, canDelete, canEdit);

    AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity())
      .setCustomTitle(titleView)
      .setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String selection = items[which].toString();
          // With canEdit false, a thumbs-up message and canDelete true, the items are Copy, Reply,
          // Delete, so which 1 gives "Reply": isCopy and isEdit fail, isReply matches and
          // replyToMessage runs.
          if (isCopy(resources, selection)) {
            fragment.copyMessage(message);
          } else if (isEdit(resources, selection)) {
            fragment.editMessage(message);
          } else if (isReply(resources, selection)) {
            fragment.replyToMessage(message);
          } else if (isForward(resources, selection)) {
            fragment.forwardMessage(message);
          } else if (isDelete(resources, selection)) {
            fragment.deleteMessage(message);
          }
        }
      }).create();

    // Touching outside dismisses the dialog without calling any action.
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

    return true;
  }

  /**
   * Menu that offers Download, built by buildDownloadItems: Reply, Download, Forward, and Delete
   * when canDelete.
   */
  public static boolean showReceivedMessageMenu(final MessageInfo message, final boolean canDelete,
                                                final ConversationFragment fragment) {
    View titleView = View.inflate(fragment.getContext(), R.layout.dialog_copy_message_title, null);
    ((TextView) titleView.findViewById(R.id.copy_message_timestamp)).setText(
      TimeFormats.formatMessageTime(fragment.getContext(), message.getTimestamp(), false));

    final Resources resources = fragment.getResources();
    final CharSequence[] items = buildDownloadItems(resources, message, canDelete);

    AlertDialog dialog = new AlertDialog.Builder(fragment.getContext())
      .setCustomTitle(titleView)
      .setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String selection = items[which].toString();
          if (isDownload(resources, selection)) {
            fragment.downloadMessage(message);
          } else if (isReply(resources, selection)) {
            fragment.replyToMessage(message);
          } else if (isForward(resources, selection)) {
            fragment.forwardMessage(message);
          } else if (isDelete(resources, selection)) {
            fragment.deleteMessage(message);
          }
        }
      }).create();

    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

    return true;
  }

  /**
   * Uses buildReceivedItems: Reply, Forward, and Delete when canDelete. Its check order differs
   * from the item order, which has no effect because labels are matched by text.
   */
  public static boolean showForwardMenu(final MessageInfo message, final boolean canDelete,
                                        final ConversationFragment fragment) {
    View titleView = View.inflate(fragment.getContext(), R.layout.dialog_copy_message_title, null);
    ((TextView) titleView.findViewById(R.id.copy_message_timestamp)).setText(
      TimeFormats.formatMessageTime(fragment.getContext(), message.getTimestamp(), false));

    final Resources resources = fragment.getResources();
    final CharSequence[] items = buildReceivedItems(resources, message, canDelete);

    AlertDialog dialog = new AlertDialog.Builder(fragment.getContext())
      .setCustomTitle(titleView)
      .setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String selection = items[which].toString();
          if (isForward(resources, selection)) {
            fragment.forwardMessage(message);
          } else if (isReply(resources, selection)) {
            fragment.replyToMessage(message);
          } else if (isDelete(resources, selection)) {
            fragment.deleteMessage(message);
          }
        }
      }).create();

    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

    return true;
  }

  /**
   * Smallest menu: Reply, plus Delete when canDelete; the message supplies only the title time and
   * the target of the chosen action.
   */
  public static boolean showMinimalMenu(final MessageInfo message, final boolean canDelete,
                                        final ConversationFragment fragment) {
    View titleView = View.inflate(fragment.getActivity(), R.layout.dialog_copy_message_title, null);
    ((TextView) titleView.findViewById(R.id.copy_message_timestamp)).setText(
      TimeFormats.formatMessageTime(fragment.getActivity(), message.getTimestamp(), false));

    final Resources resources = fragment.getResources();
    final CharSequence[] items = buildMinimalItems(resources, canDelete);

    AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity())
      .setCustomTitle(titleView)
      .setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          String selection = items[which].toString();
          if (isReply(resources, selection)) {
            fragment.replyToMessage(message);
          } else if (isDelete(resources, selection)) {
            fragment.deleteMessage(message);
          }
        }
      }).create();

    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

    return true;
  }

  /**
   * Labels for showForwardMenu.
   */
  private static CharSequence[] buildReceivedItems(
      Resources resources, MessageInfo message, boolean canDelete) {
    List<CharSequence> items = new ArrayList<>();
    items.add(resources.getString(R.string.reply));
    items.add(resources.getString(R.string.forward));

    if (canDelete) {
      items.add(resources.getString(R.string.delete));
    }

    // Sizing the array to the list lets toArray fill and return that array directly.
    return items.toArray(new CharSequence[items.size()]);
  }

  /**
   * The order here fixes the order shown in showMessageMenu.
   */
  private static CharSequence[] buildSentItems(Resources resources, MessageInfo message,
                                               boolean canDelete, boolean canEdit) {
    List<CharSequence> items = new ArrayList<>();
    items.add(resources.getString(R.string.copy));

    if (canEdit) {
      items.add(resources.getString(R.string.edit));
    }

    items.add(resources.getString(R.string.reply));

    // Thumbs-up messages get no Forward entry in this menu.
    if (!message.isThumbsUp()) {
      items.add(resources.getString(R.string.forward));
    }

    if (canDelete) {
      items.add(resources.getString(R.string.delete));
    }

    return items.toArray(new CharSequence[items.size()]);
  }

  private static CharSequence[] buildMinimalItems(Resources resources, boolean canDelete) {
    List<CharSequence> items = new ArrayList<>();
    items.add(resources.getString(R.string.reply));
    if (canDelete) {
      items.add(resources.getString(R.string.delete));
    }
    return items.toArray(new CharSequence[items.size()]);
  }

  /**
   * Labels for showReceivedMessageMenu, with Download between Reply and Forward.
   */
  private static CharSequence[] buildDownloadItems(Resources resources, MessageInfo message,
                                                   boolean canDelete) {
    List<CharSequence> items = new ArrayList<>();
    items.add(resources.getString(R.string.reply));
    items.add(resources.getString(R.string.download));
    items.add(resources.getString(R.string.forward));

    if (canDelete) {
      items.add(resources.getString(R.string.delete));
    }

    return items.toArray(new CharSequence[items.size()]);
  }

  /**
   * Each is* helper reads the resource string on every call and compares it with the tapped label
   * ignoring case, so it matches the labels the builders produced from the same resources.
   */
  private static boolean isCopy(Resources resources, String selection) {
    return resources.getString(R.string.copy).equalsIgnoreCase(selection);
  }

  private static boolean isReply(Resources resources, String selection) {
    return resources.getString(R.string.reply).equalsIgnoreCase(selection);
  }

  private static boolean isForward(Resources resources, String selection) {
    return resources.getString(R.string.forward).equalsIgnoreCase(selection);
  }

  private static boolean isDownload(Resources resources, String selection) {
    return resources.getString(R.string.download).equalsIgnoreCase(selection);
  }

  private static boolean isDelete(Resources resources, String selection) {
    return resources.getString(R.string.delete).equalsIgnoreCase(selection);
  }

  private static boolean isEdit(Resources resources, String selection) {
    return resources.getString(R.string.edit).equalsIgnoreCase(selection);
  }
}
