/*
 * Looks up four required views in the source view by resource id and stores them in fields of a
 * ComposeFragment, then nulls those fields on unbind. A missing id makes the lookup throw, and the
 * quoted field name goes into the error message.
 */
package com.prividor.android.compose;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ComposeFragment_ViewBinding implements Unbinder {
  private ComposeFragment target;

  public ComposeFragment_ViewBinding(ComposeFragment target, View source) {
    this.target = target;

    // The button is kept as a plain View. The other three lookups also check the view's class.
    target._suggestedContactsButton = Utils.findRequiredView(source, R.id.compose_recipients_plus_button, "field '_suggestedContactsButton'");
    target._suggestedContactsList = Utils.findRequiredViewAsType(source, R.id.compose_suggestedContacts_list, "field '_suggestedContactsList'", ListView.class);
    target._presenceMessageView = Utils.findRequiredViewAsType(source, R.id.compose_presenceView, "field '_presenceMessageView'", TextView.class);
    target._frameLayoutBelowKeyboard = Utils.findRequiredViewAsType(source, R.id.fragment_below_keyboard, "field '_frameLayoutBelowKeyboard'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    ComposeFragment target = this.target;
    // The first unbind sets target to null, so any later unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._suggestedContactsButton = null;
    target._suggestedContactsList = null;
    target._presenceMessageView = null;
    target._frameLayoutBelowKeyboard = null;
  }
}
