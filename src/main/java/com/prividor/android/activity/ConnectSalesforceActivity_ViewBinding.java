/*
 * Connects ConnectSalesforceActivity to its layout for ButterKnife by assigning the progress bar
 * and sign-in layout fields and routing debounced sign-in clicks to connectToSF. unbind detaches
 * the listener and clears every reference, and a second call throws.
 */
package com.prividor.android.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class ConnectSalesforceActivity_ViewBinding implements Unbinder {
    private ConnectSalesforceActivity target;
    private View signInButton;

    /**
     * Runs during ButterKnife.bind in onCreate; all three ids must exist in
     * activity_connect_salesforce.
     */
    public ConnectSalesforceActivity_ViewBinding(final ConnectSalesforceActivity connectSalesforceActivity, View view) {
        this.target = connectSalesforceActivity;
        connectSalesforceActivity.progressBar = Utils.findRequiredViewAsType(view, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
        connectSalesforceActivity.connectToSFLayout = Utils.findRequiredViewAsType(view, R.id.connect_to_sf_layout, "field 'connectToSFLayout'", LinearLayout.class);
        View signInView = Utils.findRequiredView(view, R.id.salesforce_sign_in_button, "method 'connectToSF'");
        this.signInButton = signInView;
        signInView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                connectSalesforceActivity.connectToSF();
            }
        });
    }

    @Override
    public void unbind() {
        ConnectSalesforceActivity connectSalesforceActivity = this.target;
        if (connectSalesforceActivity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        connectSalesforceActivity.progressBar = null;
        connectSalesforceActivity.connectToSFLayout = null;
        this.signInButton.setOnClickListener(null);
        this.signInButton = null;
    }
}
