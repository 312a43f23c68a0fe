/*
 * Connects BulletinDetailsActivity to its layout. The constructor finds the bulletin view and the
 * three toolbar controls by id and stores them. It attaches debouncing click listeners that
 * forward to onClickBack, onClickExpire and onClickEdit. unbind reverses this once, clearing the
 * target's field and the listeners; a second call throws.
 */
package com.prividor.android.bulletins;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class BulletinDetailsActivity_ViewBinding implements Unbinder {
  private BulletinDetailsActivity target;

  private View backView;

  private View expireView;

  private View editView;

  public BulletinDetailsActivity_ViewBinding(final BulletinDetailsActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with the quoted description if the id is missing from source, so
    // a layout without these views fails at bind time.
    target._bulletinView = Utils.findRequiredViewAsType(source, R.id.list_item_bulletin, "field '_bulletinView'", FeedBulletinView.class);
    view = Utils.findRequiredView(source, R.id.toolbar_back_image, "method 'onClickBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_menu_item_expire, "method 'onClickExpire'");
    expireView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickExpire();
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_menu_item_edit, "method 'onClickEdit'");
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEdit();
      }
    });
  }

  @Override
  public void unbind() {
    BulletinDetailsActivity target = this.target;
    // The target reference doubles as the bound flag.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._bulletinView = null;

    backView.setOnClickListener(null);
    backView = null;
    expireView.setOnClickListener(null);
    expireView = null;
    editView.setOnClickListener(null);
    editView = null;
  }
}
