/*
 * Hosts a new SalesforceAuthFragment and, when told that a dialog's positive button was pressed,
 * finishes with RESULT_CANCELED, so its caller treats the Salesforce connection as not made.
 */
package com.prividor.android.salesforce;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.util.MessageDialogFragment;

public class SalesforceAuthActivity extends SingleFragmentActivity
    implements MessageDialogFragment.PositiveListener {

  @Override
  protected Fragment ensureToolbar() {
    return new SalesforceAuthFragment();
  }

  @Override
  public void onPositiveClick(DialogFragment dialog) {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }
}
