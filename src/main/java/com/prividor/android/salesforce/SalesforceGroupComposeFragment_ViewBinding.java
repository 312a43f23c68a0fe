/*
 * Binds the fragment's two extra views: the constructor runs the parent binding, then looks up the
 * loading view and suggested list by id, failing if either is absent. unbind clears both fields
 * before the parent's.
 */
package com.prividor.android.salesforce;

import android.view.View;
import android.widget.ListView;

import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.group.GroupComposeFragment_ViewBinding;

public class SalesforceGroupComposeFragment_ViewBinding extends GroupComposeFragment_ViewBinding {
  private SalesforceGroupComposeFragment target22;

  public SalesforceGroupComposeFragment_ViewBinding(SalesforceGroupComposeFragment target22, View source) {
    super(target22, source);

    this.target22 = target22;

    target22._loadingSalesforceView = Utils.findRequiredView(source, R.id.salesforce_loading, "field \'_loadingSalesforceView\'");
    target22._suggestedContactsList = Utils.findRequiredViewAsType(source, R.id.compose_suggestedContacts_list, "field \'_suggestedContactsList\'", ListView.class);
  }

  @Override
  public void unbind() {
    SalesforceGroupComposeFragment target22 = this.target22;
    // Because target22 is nulled just after this check, a second unbind call throws.
    if (target22 == null) throw new IllegalStateException("Bindings already cleared.");
    this.target22 = null;

    target22._loadingSalesforceView = null;
    target22._suggestedContactsList = null;

    super.unbind();
  }
}
