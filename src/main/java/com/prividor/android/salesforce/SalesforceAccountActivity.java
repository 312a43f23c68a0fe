/*
 * Hosts a new SalesforceAccountFragment in a single-fragment activity and plays the exit-to-right
 * transition when the user goes back.
 */
package com.prividor.android.salesforce;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.util.ActivityTransitions;

public class SalesforceAccountActivity extends SingleFragmentActivity {

  @Override
  protected Fragment ensureToolbar() {
    // A fresh fragment with no arguments is built on each call.
    return new SalesforceAccountFragment();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    ActivityTransitions.exitToRight(this);
  }
}
