/*
 * Connects GalleryFragment's view fields and click handlers to the views in the fragment layout,
 * then undoes that on unbind. The constructor fills the six fields. It also gives three views a
 * DebouncingOnClickListener that calls onFabClicked, onClickAllowGalleyAccess or
 * onTakePictureButtonClicked, and keeps those views in fields. unbind nulls the target first, so a
 * second call throws. It then nulls the fields and removes the three listeners through the kept
 * views.
 */
package com.prividor.android.photos;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class GalleryFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind; the check in unbind uses this to reject a second call.
   */
  private GalleryFragment target;

  /**
   * This view and the two below are kept only so unbind can detach their click listeners after the
   * target's fields are cleared.
   */
  private View view2131296802;

  private View view2131296803;

  private View view2131296487;

  public GalleryFragment_ViewBinding(final GalleryFragment target, View source) {
    this.target = target;

    View view;
    target._recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view_gallery, "field '_recyclerView'", RecyclerView.class);
    target._list = Utils.findRequiredView(source, R.id.fragment_gallery_list, "field '_list'");
    target._empty = Utils.findRequiredView(source, R.id.fragment_gallery_empty, "field '_empty'");
    // The error text names both the field and the method, since this one view supplies _fab and
    // triggers onFabClicked.
    view = Utils.findRequiredView(source, R.id.fragment_gallery_fab, "field '_fab' and method 'onFabClicked'");
    target._fab = view;
    view2131296803 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFabClicked();
      }
    });
    target._linearLayoutNoGalleryPermissions = Utils.findRequiredViewAsType(source, R.id.linearLayout_no_gallery_permission, "field '_linearLayoutNoGalleryPermissions'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.button_allow_gallery_access, "field '_buttonAllowGalleryAccess' and method 'onClickAllowGalleyAccess'");
    // castView checks that the view found under this id really is a Button before storing it.
    target._buttonAllowGalleryAccess = Utils.castView(view, R.id.button_allow_gallery_access, "field '_buttonAllowGalleryAccess'", Button.class);
    view2131296487 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAllowGalleyAccess();
      }
    });
    // This view backs a click method only, so no field on the target receives it.
    view = Utils.findRequiredView(source, R.id.fragment_gallery_empty_button, "method 'onTakePictureButtonClicked'");
    view2131296802 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTakePictureButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    GalleryFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target._recyclerView = null;
    target._list = null;
    target._empty = null;
    target._fab = null;
    target._linearLayoutNoGalleryPermissions = null;
    target._buttonAllowGalleryAccess = null;

    // Removing the listeners drops the last references from these views back to the fragment held
    // by the anonymous classes.
    view2131296803.setOnClickListener(null);
    view2131296803 = null;
    view2131296487.setOnClickListener(null);
    view2131296487 = null;
    view2131296802.setOnClickListener(null);
    view2131296802 = null;
  }
}
