/*
 * Wires the views of one search-discovery module row into a SearchDiscoverAdapter.ViewHolder and
 * later clears them. The constructor looks up each view by its layout id in the inflated row and
 * stores it in the matching holder field. unbind nulls those same fields and drops the target, so
 * each binding can be cleared only once.
 */
package com.prividor.android.inbox;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class InboxTabFragment$SearchDiscoverAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being bound; unbind sets this to null, which is how a second unbind call is detected.
   */
  private InboxTabFragment.SearchDiscoverAdapter.ViewHolder target;

  public InboxTabFragment$SearchDiscoverAdapter$ViewHolder_ViewBinding(
      InboxTabFragment.SearchDiscoverAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup passes a field description that ButterKnife uses in its error when the id is
    // missing from the row layout or the view is not of the requested class.
    target._moduleTitle = Utils.findRequiredViewAsType(source, R.id.textView_module_title, "field '_moduleTitle'", TextView.class);
    target._firstItem = Utils.findRequiredViewAsType(source, R.id.linearLayout_first_item, "field '_firstItem'", LinearLayout.class);
    target._secondItem = Utils.findRequiredViewAsType(source, R.id.linearLayout_second_item, "field '_secondItem'", LinearLayout.class);
    target._firstIcon = Utils.findRequiredViewAsType(source, R.id.imageView_first_item, "field '_firstIcon'", ImageView.class);
    target._secondIcon = Utils.findRequiredViewAsType(source, R.id.imageView_second_item, "field '_secondIcon'", ImageView.class);
    target._firstTitle = Utils.findRequiredViewAsType(source, R.id.textView_first_item_title, "field '_firstTitle'", TextView.class);
    target._firstSubtitle = Utils.findRequiredViewAsType(source, R.id.textView_first_item_subtitle, "field '_firstSubtitle'", TextView.class);
    target._secondTitle = Utils.findRequiredViewAsType(source, R.id.textView_second_item_title, "field '_secondTitle'", TextView.class);
    target._secondSubtitle = Utils.findRequiredViewAsType(source, R.id.textView_second_item_subtitle, "field '_secondSubtitle'", TextView.class);
    target._allItems = Utils.findRequiredViewAsType(source, R.id.textView_search_disco_view_all_items, "field '_allItems'", TextView.class);
  }

  @Override
  public void unbind() {
    InboxTabFragment.SearchDiscoverAdapter.ViewHolder target = this.target;
    // A repeated unbind call fails here instead of silently nulling fields of a holder that may
    // already be rebound.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields marks this binding as spent even if a later step were
    // to fail.
    this.target = null;

    target._moduleTitle = null;
    target._firstItem = null;
    target._secondItem = null;
    target._firstIcon = null;
    target._secondIcon = null;
    target._firstTitle = null;
    target._firstSubtitle = null;
    target._secondTitle = null;
    target._secondSubtitle = null;
    target._allItems = null;
  }
}
