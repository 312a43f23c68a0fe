/*
 * Connects a SearchFilterActivity to its layout. The constructor looks up each required view in
 * source by id, stores it in the activity's fields, and attaches click listeners that call the
 * activity's handlers for the four status toggles and the done button. The views carrying
 * listeners are also kept here so that unbind can detach them. unbind nulls the activity's fields
 * and those listeners and can succeed only once per binding; a second call throws.
 */
package com.prividor.android.inbox.filter;

import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class SearchFilterActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; null marks a binding that has already been released.
   */
  private SearchFilterActivity target;

  /**
   * Views with listeners are held apart from the activity's fields so unbind can still remove
   * their listeners after those fields are nulled.
   */
  private View buttonOpenView;

  private View buttonClaimedView;

  private View buttonActiveView;

  private View buttonClosedView;

  private View doneButtonView;

  public SearchFilterActivity_ViewBinding(final SearchFilterActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws, naming the field, if the id is missing or the view has
    // another type. Every one of these views must therefore exist in the layout passed as source.
    target._requesterSearchView = Utils.findRequiredViewAsType(source, R.id.requester_search_view, "field '_requesterSearchView'", SearchView.class);
    target._requesterListView = Utils.findRequiredViewAsType(source, R.id.requesterListView, "field '_requesterListView'", ListView.class);
    target._ownerSearchView = Utils.findRequiredViewAsType(source, R.id.owner_search_view, "field '_ownerSearchView'", SearchView.class);
    target._ownerListView = Utils.findRequiredViewAsType(source, R.id.ownerListView, "field '_ownerListView'", ListView.class);
    target._hotlineSearchView = Utils.findRequiredViewAsType(source, R.id.hotline_search_view, "field '_hotlineSearchView'", SearchView.class);
    target._hotlineListView = Utils.findRequiredViewAsType(source, R.id.hotlineListView, "field '_hotlineListView'", ListView.class);
    // Each status toggle is found as a plain view and then cast to ToggleButton; that same view
    // object receives the listener and is kept for unbind.
    view = Utils.findRequiredView(source, R.id.button_open, "field '_statusButtonOpen' and method 'onClickOpen'");
    target._statusButtonOpen = Utils.castView(view, R.id.button_open, "field '_statusButtonOpen'", ToggleButton.class);
    buttonOpenView = view;
    // DebouncingOnClickListener ignores clicks that arrive before the current one has been
    // handled, so a quick double tap calls onClickOpen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickOpen();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_claimed, "field '_statusButtonClaimed' and method 'onClickClaimed'");
    target._statusButtonClaimed = Utils.castView(view, R.id.button_claimed, "field '_statusButtonClaimed'", ToggleButton.class);
    buttonClaimedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickClaimed();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_active, "field '_statusButtonActive' and method 'onClickActive'");
    target._statusButtonActive = Utils.castView(view, R.id.button_active, "field '_statusButtonActive'", ToggleButton.class);
    buttonActiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickActive();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_closed, "field '_statusButtonClosed' and method 'onClickClosed'");
    target._statusButtonClosed = Utils.castView(view, R.id.button_closed, "field '_statusButtonClosed'", ToggleButton.class);
    buttonClosedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickClosed();
      }
    });
    // The done button has no activity field; only its listener is attached and the view
    // remembered.
    view = Utils.findRequiredView(source, R.id.filter_done_button, "method 'onDoneButtonClicked'");
    doneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SearchFilterActivity target = this.target;
    // The first call sets target to null, so any repeat call reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._requesterSearchView = null;
    target._requesterListView = null;
    target._ownerSearchView = null;
    target._ownerListView = null;
    target._hotlineSearchView = null;
    target._hotlineListView = null;
    target._statusButtonOpen = null;
    target._statusButtonClaimed = null;
    target._statusButtonActive = null;
    target._statusButtonClosed = null;

    // Detaching the listeners stops the anonymous listeners, which capture the activity, from
    // keeping it reachable through these views.
    buttonOpenView.setOnClickListener(null);
    buttonOpenView = null;
    buttonClaimedView.setOnClickListener(null);
    buttonClaimedView = null;
    buttonActiveView.setOnClickListener(null);
    buttonActiveView = null;
    buttonClosedView.setOnClickListener(null);
    buttonClosedView = null;
    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
  }
}
