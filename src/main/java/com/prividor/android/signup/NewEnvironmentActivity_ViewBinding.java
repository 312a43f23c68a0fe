/*
 * Finds NewEnvironmentActivity's toolbar, host field, alias field and preview text in a source
 * view by id and assigns them to its fields. Utils raises an error if a view is missing or has the
 * wrong type. unbind clears the same four fields, and it can run only once per binding.
 */
package com.prividor.android.signup;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class NewEnvironmentActivity_ViewBinding implements Unbinder {
    private NewEnvironmentActivity target;

    public NewEnvironmentActivity_ViewBinding(NewEnvironmentActivity target, View source) {
        this.target = target;

        target._toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field '_toolbar'", Toolbar.class);
        target.host = Utils.findRequiredViewAsType(source, R.id.et_connection_host, "field 'host'", EditText.class);
        target.alias = Utils.findRequiredViewAsType(source, R.id.et_alias, "field 'alias'", EditText.class);
        target.preview = Utils.findRequiredViewAsType(source, R.id.connection_host_preview, "field 'preview'", TextView.class);
    }

    @Override
    public void unbind() {
        NewEnvironmentActivity target = this.target;
        // target is nulled on the first call, so a second unbind throws IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._toolbar = null;
        target.host = null;
        target.alias = null;
        target.preview = null;
    }
}
