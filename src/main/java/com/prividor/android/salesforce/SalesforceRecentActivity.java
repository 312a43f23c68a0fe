/*
 * Activity opened through newIntent whose ensureToolbar supplies a new SalesforceRecentFragment
 * and whose finish adds a right-exit transition.
 */
package com.prividor.android.salesforce;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.util.ActivityTransitions;

public class SalesforceRecentActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, SalesforceRecentActivity.class);
    }

    @Override
    protected Fragment ensureToolbar() {
        // Returns a new fragment on every call.
        return SalesforceRecentFragment.newInstance();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is applied right after finish is requested.
        ActivityTransitions.exitToRight(this);
    }
}
