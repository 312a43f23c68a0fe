/*
 * Adapts a bulletin list to editable bulletin rows and merges the rows' click streams into one
 * observable. A row is inflated only when no recycled view is supplied, and its click stream is
 * handed to the SubscriptionHolder at that point, so a recycled row is never tracked twice. Every
 * call then rebinds the row to the bulletin at its position.
 */
package com.prividor.android.bulletins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.model2.BulletinInfo;
import app.ui.widget.rx.SubscriptionHolder;

import com.prividor.android.R;

import java.util.List;

import rx.Observable;

public class EditableBulletinAdapter extends ArrayAdapter<BulletinInfo> {
  private final LayoutInflater inflater;

  private SubscriptionHolder<BulletinInfo> relay;

  static {
    EditableBulletinAdapter.class.toString();
  }

  public EditableBulletinAdapter(Context context, List<BulletinInfo> bulletins) {
    super(context, 0, bulletins);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    relay = new SubscriptionHolder<BulletinInfo>();
  }

  public Observable<BulletinInfo> bulletinClicks() {
    return relay.getObservable();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      // The casts below need the layout's root to be an EditableFeedBulletinView; any other root
      // type throws ClassCastException.
      convertView = inflater.inflate(R.layout.list_item_editable_bulletin, parent, false);
      relay.track(((EditableFeedBulletinView)convertView).bulletinClicks());
    }

    BulletinInfo bulletin = getItem(position);
    ((EditableFeedBulletinView)convertView).bind(bulletin);
    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    // Rows are not identified by stable ids, so the list view cannot match rows by id when the
    // data changes.
    return false;
  }
}
