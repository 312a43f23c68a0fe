/*
 * Fills a ListView with contacts, one row each showing the display name and the avatar. A click on
 * a row passes that row's contact to the listener, and any touch on a row calls onListTouched
 * without consuming the event, so clicks still fire.
 */
package com.prividor.android.conversation.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prividor.android.R;

import app.model2.Contact;
import app.util.AvatarBinder;

import java.util.ArrayList;

public class HotlineListAdapter extends BaseAdapter {

  /**
   * Stored in the row's tag so that recycled rows skip the findViewById lookups.
   */
  static class ViewHolder {
    TextView title;
    TextView avatarText;
    ImageView avatar;
  }

  public interface HotlineListListener {
    void onListTouched();
    void onHotlineClicked(Contact contact);
  }

  private ArrayList<Contact> items;
  private LayoutInflater inflater;
  private HotlineListListener listener;

  /**
   * The list may be null, in which case getCount returns 0 and no row is built.
   */
  public HotlineListAdapter(HotlineListListener listener, ArrayList<Contact> hotlines, Context context) {
    this.items = hotlines;
    this.inflater = LayoutInflater.from(context);
    this.listener = listener;
  }

  @Override public int getCount() {
    return items == null ? 0 : items.size();
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_hotlines, parent, false);
      holder = new ViewHolder();
      holder.title = convertView.findViewById(R.id.hotline_title);
      holder.avatar = convertView.findViewById(R.id.avatar);
      holder.avatarText = convertView.findViewById(R.id.avatar_text);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    Contact item = items.get(position);
    holder.title.setText(item.getDisplayName());
    AvatarBinder.bindAvatar(holder.avatarText, holder.avatar, item);

    // Both listeners are set again on every bind because a recycled row may now stand for another
    // position; the click looks the contact up when it happens, so it reads from the current list.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Contact item = getItem(position);
        listener.onHotlineClicked(item);
      }
    });

    convertView.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        listener.onListTouched();
        return false; // do not consume event
      }
    });

    return convertView;
  }

  /**
   * A null list is ignored, so the previous contacts stay shown rather than being cleared.
   */
  public void setItems(ArrayList<Contact> contacts) {
    if (contacts != null) {
      this.items = contacts;
      this.notifyDataSetChanged();
    }
  }

  @Override public Contact getItem(int position) {
    return items == null ? null : items.get(position);
  }

  @Override public long getItemId(int position) {
    // Ids are just positions, so they do not follow a contact when setItems replaces the list.
    return position;
  }
}
