/*
 * Connects the fragment's layout views to its fields and sends taps on the sign-in button to the
 * fragment's handler. The constructor looks up each view by id, and each one must exist. It then
 * attaches a debounced click listener, and unbind() later undoes all of this. Build one binding
 * per inflated view and call unbind() exactly once, because a second call throws.
 */
package com.prividor.android.signup;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class RequiresSalesforceSignInFragment_ViewBinding implements Unbinder {

    private RequiresSalesforceSignInFragment target;
    /**
     * Kept so that unbind() can detach the click listener from the same view it was attached to.
     */
    private View signInButtonView;

    public RequiresSalesforceSignInFragment_ViewBinding(final RequiresSalesforceSignInFragment target, View source) {
        this.target = target;

        target._errorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field '_errorMessage'", TextView.class);
        View view;
        // The description text is used only in the exception thrown when the id is missing from
        // the layout. It names both the field and the click method, because this one lookup serves
        // both.
        view = Utils.findRequiredView(source, R.id.sign_in_with_sf_button, "field '_salesforceSignInButton' and method 'onClickSignInSalesforce'");
        target._salesforceSignInButton = Utils.castView(view, R.id.sign_in_with_sf_button, "field '_salesforceSignInButton'", TextView.class);
        signInButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSignInSalesforce();
            }
        });
    }

    @Override
    public void unbind() {
        RequiresSalesforceSignInFragment target = this.target;
        // The target reference doubles as the bound flag. Null means unbind() has already run, so
        // a repeat call fails here and does not touch views that were already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._errorMessage = null;
        target._salesforceSignInButton = null;

        this.signInButtonView.setOnClickListener(null);
        this.signInButtonView = null;
    }
}
