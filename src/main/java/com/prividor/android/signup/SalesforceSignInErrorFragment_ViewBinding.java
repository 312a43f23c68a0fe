/*
 * Binds the error fragment's message text and back-to-sign-in link to its fields, and sends
 * debounced taps on the link to onClickCancel(). Each id must be present in the layout, or the
 * lookup throws. unbind() clears both fields and the listener, and it may be called only once.
 */
package com.prividor.android.signup;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class SalesforceSignInErrorFragment_ViewBinding implements Unbinder {

    private SalesforceSignInErrorFragment target;
    /**
     * Held only so that unbind() can remove the listener from this view.
     */
    private View backToSignInView;

    public SalesforceSignInErrorFragment_ViewBinding(final SalesforceSignInErrorFragment target, View source) {
        this.target = target;

        target._errorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field '_errorMessage'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.back_to_sign_in, "field '_backToSignIn' and method 'onClickCancel'");
        target._backToSignIn = Utils.castView(view, R.id.back_to_sign_in, "field '_backToSignIn'", TextView.class);
        backToSignInView = view;
        // A debouncing listener suppresses rapid repeat clicks, so a quick double tap does not
        // post the welcome-screen event twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCancel();
            }
        });
    }

    @Override
    public void unbind() {
        SalesforceSignInErrorFragment target = this.target;
        // A null target means the bindings were already cleared, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._errorMessage = null;
        target._backToSignIn = null;

        this.backToSignInView.setOnClickListener(null);
        this.backToSignInView = null;
    }
}
