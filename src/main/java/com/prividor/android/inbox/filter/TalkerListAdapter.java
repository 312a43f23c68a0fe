/*
 * Feeds a ListView with contacts, one row per contact showing its display name and avatar, and
 * reports taps through SelectionListener along with the filter type given at construction. Rows
 * are recycled through a ViewHolder kept in the view's tag. setItems swaps the list, and the
 * caller must then notify the adapter for the view to refresh.
 */
package com.prividor.android.inbox.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.Contact;
import app.util.AvatarBinder;

import com.prividor.android.R;

import java.util.ArrayList;

public class TalkerListAdapter extends BaseAdapter {
   private ArrayList<Contact> talkers;
   private LayoutInflater inflater;
   private SelectionListener listener;
   private int filterType;

   /**
    * onItemSelected receives the tapped contact and this adapter's filter type; onListTouched
    * fires on every touch event on a row.
    */
   public interface SelectionListener {
      void onItemSelected(Contact talker, int filterType);

      void onListTouched();
   }

   public TalkerListAdapter(SelectionListener selectionListener, ArrayList<Contact> talkers, Context context, int filterType) {
      this.talkers = talkers;
      this.inflater = LayoutInflater.from(context);
      this.listener = selectionListener;
      this.filterType = filterType;
   }

   @Override
   public int getCount() {
      // A null list counts as empty, so the ListView shows no rows.
      return talkers == null ? 0 : talkers.size();
   }

   @Override
   public Contact getItem(int position) {
      return talkers == null ? null : talkers.get(position);
   }

   @Override
   public long getItemId(int position) {
      // The position doubles as the id, so ids do not follow a contact across setItems.
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A null convertView leaves nothing to recycle, so a row is inflated and its child views are
      // cached in the tag. Otherwise the cached holder is reused and the findViewById lookups are
      // skipped.
      if (convertView == null) {
         convertView = inflater.inflate(R.layout.list_item_hotlines, parent, false);
         holder = new ViewHolder();
         holder.titleView = convertView.findViewById(R.id.hotline_title);
         holder.avatarImageView =  convertView.findViewById(R.id.avatar);
         holder.avatarTextView = convertView.findViewById(R.id.avatar_text);
         convertView.setTag(holder);
      } else {
         holder = (ViewHolder) convertView.getTag();
      }
      Contact contact = talkers.get(position);
      holder.titleView.setText(contact.getDisplayName());
      AvatarBinder.bindAvatar(holder.avatarTextView, holder.avatarImageView, contact);
      // Listeners are set again on every bind because a recycled row may now show another
      // position. The click reads the item through getItem when it happens.
      convertView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Contact contact = getItem(position);
            listener.onItemSelected(contact, filterType);
         }
      });
      convertView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            listener.onListTouched();
            // Returning false leaves the event unconsumed, so the click listener still fires after
            // onListTouched.
            return false;
         }
      });
      return convertView;
   }

   public void setItems(ArrayList<Contact> talkers) {
      this.talkers = talkers;
   }

   static class ViewHolder {
      TextView titleView;
      ImageView avatarImageView;
      TextView avatarTextView;
   }

}
