/*
 * Connects MessageCardDetailActivity's WebView and progress bar to views in its layout by id, and
 * clears them again. Binding fails when either view is missing or has the wrong type. unbind
 * throws on a second call, because it drops its target first.
 */
package com.prividor.android.conversation;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class MessageCardDetailActivity_ViewBinding implements Unbinder
{
    private MessageCardDetailActivity target;

    public MessageCardDetailActivity_ViewBinding(MessageCardDetailActivity target, View source)
    {
        this.target = target;

        target._webView = Utils.findRequiredViewAsType(source, R.id.webview, "field '_webView'", WebView.class);
        target._progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field '_progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind()
    {
        MessageCardDetailActivity target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target._webView = null;
        target._progressBar = null;
    }
}
