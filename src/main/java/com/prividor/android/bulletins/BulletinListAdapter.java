package com.prividor.android.bulletins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.core.AccountManager;
import app.model2.BulletinInfo;
import app.model2.Contact;

import com.prividor.android.R;

import java.util.List;

/**
 * The row layout's root must be a FeedBulletinView, because getView casts to it.
 */
public class BulletinListAdapter extends ArrayAdapter<BulletinInfo> {

  final LayoutInflater inflater;

  public BulletinListAdapter(Context context, List<BulletinInfo> bulletins) {
    super(context, 0, bulletins);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Bulletins created by the current user never count as unread. Otherwise a viewedAt of 0 means
   * not yet viewed.
   */
  public boolean isUnread(BulletinInfo bulletin) {
    Contact creator = AccountManager.getInstance().requireAccountData().getContactByTalkerId(bulletin.getSenderTalkerId());

    // If the creator is not in the contact store, only viewedAt decides.
    if (creator != null && creator.getId() == AccountManager.getInstance().requireAccountData().getOwnContactId()) {
      return false;
    }

    return bulletin.getViewedAt() == 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_bulletin, parent, false);
    }

    BulletinInfo bulletin = getItem(position);

    ((FeedBulletinView)convertView).bind(bulletin);

    // Both branches set visibility because a recycled row may still show the previous bulletin's
    // state.
    if (isUnread(bulletin)) {
      convertView.findViewById(R.id.bulletin_unread).setVisibility(View.VISIBLE);
    } else {
      convertView.findViewById(R.id.bulletin_unread).setVisibility(View.GONE);
    }

    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

}
