/*
 * Connects the full-view activity's web view and progress bar fields to views under the given
 * root, and clears both on unbind.
 */
package com.prividor.android.bulletins;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class BulletinFullViewActivity_ViewBinding implements Unbinder
{
    private BulletinFullViewActivity target;

    public BulletinFullViewActivity_ViewBinding(BulletinFullViewActivity target, View source) {
        this.target = target;

        // Either lookup throws, naming the field, if the layout lacks the id.
        target._webView = Utils.findRequiredViewAsType(source, R.id.webview, "field '_webView'", WebView.class);
        target._progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field '_progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind()
    {
        BulletinFullViewActivity target = this.target;
        // Clearing the target before the fields makes any later unbind call throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._webView = null;
        target._progressBar = null;
    }
}
