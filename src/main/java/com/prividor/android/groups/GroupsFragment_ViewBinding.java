/*
 * Sets the fragment's empty-state view, icon and list from the inflated layout. It also routes
 * clicks on the new-group button to onNewGroupButtonClicked. unbind sets the fields to null and
 * removes the click listener.
 */
package com.prividor.android.groups;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.people.MoveableListView;

public class GroupsFragment_ViewBinding implements Unbinder {
  private GroupsFragment target;

  private View newGroupButton;

  public GroupsFragment_ViewBinding(final GroupsFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an IllegalStateException naming the field if the view is
    // missing.
    target._nueView = Utils.findRequiredView(source, R.id.groups_nue, "field '_nueView'");
    target._nueIcon = Utils.findRequiredViewAsType(source, R.id.groups_nue_image, "field '_nueIcon'", AppCompatImageView.class);
    target._listView = Utils.findRequiredViewAsType(source, android.R.id.list, "field '_listView'", MoveableListView.class);
    view = Utils.findRequiredView(source, R.id.groups_nue_button, "method 'onNewGroupButtonClicked'");
    // Keeps the button so unbind can detach its listener.
    newGroupButton = view;
    // DebouncingOnClickListener drops repeated clicks that arrive in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNewGroupButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    GroupsFragment target = this.target;
    // This second call throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._nueView = null;
    target._nueIcon = null;
    target._listView = null;

    newGroupButton.setOnClickListener(null);
    newGroupButton = null;
  }
}
