/*
 * Binds the verification fragment's single progress bar by id and clears it in unbind(). There are
 * no listeners, so unbind() only nulls the field. The layout must contain the id, or construction
 * throws.
 */
package com.prividor.android.signup;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class SalesforceVerificationFragment_ViewBinding implements Unbinder {
    private SalesforceVerificationFragment target;

    public SalesforceVerificationFragment_ViewBinding(SalesforceVerificationFragment target, View source) {
        this.target = target;

        target._progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field '_progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        SalesforceVerificationFragment target = this.target;
        // target is already null after the first unbind(), so a second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._progressBar = null;
    }
}
