/*
 * Connects an ItemViewHolder to its row view by looking up the list_item_drawer_menu_text view in
 * the given source view as a TextView and storing it in _textView. unbind() clears that field and
 * the stored target.
 */
package com.prividor.android.console;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class DebugConsoleActivity$DebugConsoleFragment$ItemViewHolder_ViewBinding implements Unbinder {
    private DebugConsoleActivity.DebugConsoleFragment.ItemViewHolder target;

    public DebugConsoleActivity$DebugConsoleFragment$ItemViewHolder_ViewBinding(DebugConsoleActivity.DebugConsoleFragment.ItemViewHolder target, View source) {
        this.target = target;

        target._textView = Utils.findRequiredViewAsType(source, R.id.list_item_drawer_menu_text, "field '_textView'", TextView.class);
    }

    @Override
    public void unbind() {
        DebugConsoleActivity.DebugConsoleFragment.ItemViewHolder target = this.target;
        // A second unbind() throws because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._textView = null;
    }
}
