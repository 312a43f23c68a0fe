/*
 * Lists stored messages, either from one conversation or from all of them, and opens a message's
 * details when a row is tapped. setUpAdapter reads the conversationId extra, picks the matching
 * cursor and hands it to a CursorAdapter whose rows use a Butter Knife view holder. refresh then
 * writes the row count into the toolbar title. For each row, the holder looks up the sender
 * through the store and shows fixed strings for files, images and thumbs-up messages.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.tables.MessageTable;
import app.model2.Contact;
import app.model2.MessageInfo;
import app.util.ActivityTransitions;
import app.util.TimeFormats;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseListFragment;
import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.activity.ToolbarActivity;

public class AllMessagesActivity extends SingleFragmentActivity {

  public static Intent createIntent(Context context, long conversationId) {
    Intent intent = new Intent(context, AllMessagesActivity.class);
    // The key must match the one read in setUpAdapter.
    intent.putExtra("conversationId", conversationId);
    return intent;
  }

  @Override protected Fragment ensureToolbar() {
    return new AllMessagesFragment();
  }

  @Override
  public void finish() {
    super.finish();
    ActivityTransitions.slideLeftToRight(this);
  }

  /**
   * All Messages List Fragment
   */
  public static final class AllMessagesFragment extends BaseListFragment {

    private MessagesAdapter adapter;
    private long            conversationId;
    /**
     * Each new ViewHolder sets this field, so it holds only the binding made most recently.
     */
    private Unbinder unbinder;

    @Override
    public void setUpAdapter(Bundle savedInstanceState) {
      super.setUpAdapter(savedInstanceState);

      // Defaults to 0 when the extra is absent, and 0 selects the cursor over every message.
      conversationId = getActivity().getIntent().getLongExtra("conversationId", 0);

      adapter = new MessagesAdapter(getContextOrApp());

      MessageTable.MessageCursor cursor;
      if (conversationId == 0) {
        cursor = getStore().getAllMessagesCursor();
      } else {
        cursor = getStore().getMessageCursor(conversationId);
      }
      adapter.setCursor(cursor);
      setListAdapter(adapter);
      setListShown(true);
    }

    @Override
    public void refresh() {
      super.refresh();
      ToolbarActivity activity = (ToolbarActivity) getActivity();
      if (activity != null) {
        // The count comes from the adapter's current cursor; for example, 42 rows give "All
        // Messages (42)".
        activity.setToolbarTitle("All Messages (" + adapter.getCount() + ")");
      }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
      // getItem moves the shared cursor to the tapped position before reading, so the item matches
      // the row that was tapped.
      MessageInfo item = adapter.getItem(position);
      startActivity(MessageDetailsActivity.newIntent(getActivity(), item.getLocalId()));
      ActivityTransitions.slideRightToLeft(getActivity());
    }

    class MessagesAdapter extends CursorAdapter {

      private final LayoutInflater inflater;

      public MessagesAdapter(Context context) {
        // Starts with no cursor and no auto-requery. setCursor supplies the data, and changeCursor
        // closes any previous cursor.
        super(context, null, false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      public void setCursor(MessageTable.MessageCursor cursor) {
        changeCursor(cursor);
      }


      @Override public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it has no tag or holds this adapter's ViewHolder. Any
        // other view is replaced with null, so CursorAdapter inflates a fresh row through newView.
        return super.getView(position,
            convertView == null || convertView.getTag() instanceof ViewHolder ? convertView : null,
            parent);
      }

      /**
       * Re-use convert views, to bump up the performance
       */
      @Override
      public void bindView(View view, Context context, Cursor cursor) {
        // Reads from the adapter's own cursor, which CursorAdapter has already moved to the row
        // being bound, instead of using the cursor parameter.
        MessageTable.MessageCursor messageCursor = getCursor();
        final ViewHolder holder;
        if (view.getTag() == null) {
          holder = new ViewHolder(view);
          view.setTag(holder);
        } else {
          holder = (ViewHolder) view.getTag();
        }
        holder.bindMessage(messageCursor.readRow());
      }

      @Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_all_messages_list_item, parent, false);
      }

      @Override public MessageTable.MessageCursor getCursor() {
        // The cast relies on the cursor having been set through setCursor with a MessageCursor.
        return (MessageTable.MessageCursor) super.getCursor();
      }

      @Override public MessageInfo getItem(int position) {
        MessageTable.MessageCursor cursor = getCursor();
        cursor.moveToPosition(position);
        return cursor.readRow();
      }

      final class ViewHolder {

        @BindView(R.id.message_sender) TextView _messageSender;
        @BindView(R.id.message_timestamp) TextView _messageTimestamp;
        @BindView(R.id.message_body) TextView _messageBody;

        public ViewHolder(View view) {
          unbinder = ButterKnife.bind(this, view);
        }

        public void bindMessage(MessageInfo messageInfo) {
          _messageSender.setText(getSenderContact(messageInfo).getDisplayName());
          String timestamp = TimeFormats.formatMessageTime(getActivity(), messageInfo.getTimestamp(), true);
          _messageTimestamp.setText(Html.fromHtml(timestamp));

          // The checks run in order, so a message flagged as both file and image shows the file
          // string. Title and status messages show their body just as plain text does.
          if (messageInfo.isFile()) {
            _messageBody.setText(R.string.msg_is_a_file);
          } else if(messageInfo.isImage()) {
        	_messageBody.setText(R.string.msg_is_an_image);
          } else if (messageInfo.isTitle() || messageInfo.isStatus()) {
            _messageBody.setText(messageInfo.getBody());
          } else if (messageInfo.isThumbsUp()) {
            _messageBody.setText(R.string.msg_is_a_thumb);
          } else {
            _messageBody.setText(messageInfo.getBody());
          }
        }
      }
    }

    protected Contact getSenderContact(MessageInfo messageInfo) {
      // Looks up the sender by the message's contact id every time a row is bound.
      return getStore().findContact(messageInfo.getContactId());
    }

  }
}
