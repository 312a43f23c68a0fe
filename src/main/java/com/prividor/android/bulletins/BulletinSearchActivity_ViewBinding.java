/*
 * Connects the search activity's @BindView fields to views in its layout and clears them again.
 * The constructor looks up each required view by id and type and fails if one is missing or of
 * another type; unbind nulls every field and may be called once only.
 */
package com.prividor.android.bulletins;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class BulletinSearchActivity_ViewBinding implements Unbinder {
  private BulletinSearchActivity target;

  public BulletinSearchActivity_ViewBinding(BulletinSearchActivity target, View source) {
    this.target = target;

    // The quoted field names only appear in the error raised when a view is missing or has the
    // wrong type.
    target._toolBar = Utils.findRequiredViewAsType(source, R.id.searchToolBar, "field '_toolBar'", Toolbar.class);
    target._searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field '_searchView'", SearchView.class);
    target._emptySearchBroadcastView = Utils.findRequiredViewAsType(source, R.id.empty_search_broadcasts_view, "field '_emptySearchBroadcastView'", RelativeLayout.class);
    target._noResultsView = Utils.findRequiredViewAsType(source, R.id.search_no_results_found, "field '_noResultsView'", RelativeLayout.class);
    target._noResultsDescription = Utils.findRequiredViewAsType(source, R.id.search_no_result_description, "field '_noResultsDescription'", TextView.class);
    target.bulletinListView = Utils.findRequiredViewAsType(source, R.id.bulletinsListView, "field 'bulletinListView'", ListView.class);
  }

  @Override
  public void unbind() {
    BulletinSearchActivity target = this.target;
    // A second unbind throws, because the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._toolBar = null;
    target._searchView = null;
    target._emptySearchBroadcastView = null;
    target._noResultsView = null;
    target._noResultsDescription = null;
    target.bulletinListView = null;
  }
}
