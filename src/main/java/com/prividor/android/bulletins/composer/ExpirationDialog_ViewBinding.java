/*
 * Fills in the three bound fields of an ExpirationDialog from its inflated layout; each lookup is
 * required and fails with an exception naming the field. unbind nulls them.
 */
package com.prividor.android.bulletins.composer;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.tabs.TabLayout;

public class ExpirationDialog_ViewBinding implements Unbinder {
  private ExpirationDialog target;

  public ExpirationDialog_ViewBinding(ExpirationDialog target, View source) {
    this.target = target;

    target._datePicker = Utils.findRequiredViewAsType(source, R.id.date_picker, "field '_datePicker'", SingleDateAndTimePicker.class);
    target._noExpirationView = Utils.findRequiredViewAsType(source, R.id.no_expiration, "field '_noExpirationView'", LinearLayout.class);
    target._tabs = Utils.findRequiredViewAsType(source, R.id.expiration_tabs, "field '_tabs'", TabLayout.class);
  }

  @Override
  public void unbind() {
    ExpirationDialog target = this.target;
    // A second call throws, because target is cleared in the line after this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._datePicker = null;
    target._noExpirationView = null;
    target._tabs = null;
  }
}
