/*
 * Binds the sign-in fragment's WebView and progress bar by id, and wires the cancel view to
 * onClickCancel() through a debounced listener. The cancel view has no field on the fragment, so
 * the only reference to it is kept here for unbind(). unbind() nulls both fragment fields, which
 * is why the fragment's progress-bar methods check for null. A second call to unbind() throws.
 */
package com.prividor.android.signup;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class SalesforceSignInFragment_ViewBinding implements Unbinder {

    private SalesforceSignInFragment target;
    private View cancelView;

    public SalesforceSignInFragment_ViewBinding(final SalesforceSignInFragment target, View source) {
        this.target = target;

        target._webView = Utils.findRequiredViewAsType(source, R.id.authWebView, "field '_webView'", WebView.class);
        target._progressBar = Utils.findRequiredViewAsType(source, R.id.webViewProgressBar, "field '_progressBar'", ProgressBar.class);
        View view;
        // This view is needed only for its click, so it is looked up as a plain View with no cast.
        view = Utils.findRequiredView(source, R.id.cancel, "method 'onClickCancel'");
        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCancel();
            }
        });
    }

    @Override
    public void unbind() {
        SalesforceSignInFragment target = this.target;
        // A null target means unbind() already ran, so the repeat call is rejected.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._webView = null;
        target._progressBar = null;

        this.cancelView.setOnClickListener(null);
        this.cancelView = null;
    }
}
