/*
 * Fills ActionPanelFragment's RecyclerView field from the inflated view and clears it again on
 * unbind. A second unbind throws IllegalStateException.
 */
package com.prividor.android.conversation.actionpanel;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ActionPanelFragment_ViewBinding implements Unbinder {
    private ActionPanelFragment target;

    public ActionPanelFragment_ViewBinding(ActionPanelFragment target, View source) {
        this.target = target;
        // Throws if the view has no recycler_view of type RecyclerView.
        target._recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field '_recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        ActionPanelFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the field so that a repeat call fails the check above.
        this.target = null;

        target._recyclerView = null;
    }
}
