/*
 * Opens a compose screen for a Salesforce object. createIntent copies the object's id, name, type
 * and external id into string extras, ensureToolbar reads them back to build
 * SalesforceGroupComposeFragment, and going back plays a right-exit transition.
 */
package com.prividor.android.salesforce;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.api.SalesforceObject;

import app.util.ActivityTransitions;

public class SalesforceGroupComposeActivity extends SingleFragmentActivity {
  public static Intent createIntent(Context context, SalesforceObject value) {
    // These extra keys must match the ones read in ensureToolbar; a missing extra comes back from
    // getStringExtra as null.
    return new Intent(context, SalesforceGroupComposeActivity.class)
        .putExtra("salesforceId",value.getSalesforceId())
        .putExtra("salesforceName",value.getName())
        .putExtra("salesforceType",value.getType())
        .putExtra("salesforceExternalId",value.getExternalId());
  }

  @Override
  protected Fragment ensureToolbar() {
    // Arguments are passed in name, id, type, external id order, unlike the id-first order in
    // which the intent stores them.
    return SalesforceGroupComposeFragment.newInstance(
        getIntent().getStringExtra("salesforceName"),
        getIntent().getStringExtra("salesforceId"),
        getIntent().getStringExtra("salesforceType"),
        getIntent().getStringExtra("salesforceExternalId"));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    ActivityTransitions.exitToRight(this);
  }
}
