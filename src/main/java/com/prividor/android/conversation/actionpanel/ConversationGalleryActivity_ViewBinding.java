/*
 * Binds the gallery screen's grid, toolbar and empty-state layout into the activity's fields by
 * view id. findRequiredViewAsType fails fast when a view is missing or has another type. unbind
 * nulls those fields and the activity reference, and a second unbind throws IllegalStateException.
 */
package com.prividor.android.conversation.actionpanel;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ConversationGalleryActivity_ViewBinding implements Unbinder {
  private ConversationGalleryActivity activity;

  public ConversationGalleryActivity_ViewBinding(ConversationGalleryActivity activity, View view) {
    this.activity = activity;

    activity.gridView = Utils.findRequiredViewAsType(view, R.id.grid_view, "field 'gridView'", RecyclerView.class);
    activity.toolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    activity.emptyAttachmentsLayout = Utils.findRequiredViewAsType(view, R.id.empty_attachments_layout, "field 'emptyAttachmentsLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ConversationGalleryActivity activity = this.activity;
    if (activity == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before the fields, so a repeat call fails the null check above.
    this.activity = null;

    activity.gridView = null;
    activity.toolbar = null;
    activity.emptyAttachmentsLayout = null;
  }
}
