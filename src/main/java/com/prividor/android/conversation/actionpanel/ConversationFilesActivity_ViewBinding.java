/*
 * Fills ConversationFilesActivity's list, toolbar and empty-state layout fields from its content
 * view and clears all three on unbind. Each lookup throws when its view is missing or has another
 * type. Unbinding a second time throws IllegalStateException because the target is cleared first.
 */
package com.prividor.android.conversation.actionpanel;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ConversationFilesActivity_ViewBinding implements Unbinder {
    private ConversationFilesActivity target;

    public ConversationFilesActivity_ViewBinding(ConversationFilesActivity target, View source) {
        this.target = target;
        target.filesListView = Utils.findRequiredViewAsType(source, R.id.files_list_view, "field 'filesListView'", ListView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        // The empty-state layout must be a RelativeLayout, or binding fails.
        target.emptyFilesLayout = Utils.findRequiredViewAsType(source, R.id.empty_files_layout, "field 'emptyFilesLayout'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        ConversationFilesActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so that a repeat call fails the check above.
        this.target = null;

        target.filesListView = null;
        target.toolbar = null;
        target.emptyFilesLayout = null;
    }
}
