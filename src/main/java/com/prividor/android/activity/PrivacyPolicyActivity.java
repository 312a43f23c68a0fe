/*
 * Supplies the privacy policy URL string resource as HtmlAssetActivity's asset URL.
 */
package com.prividor.android.activity;

import com.prividor.android.R;

public class PrivacyPolicyActivity extends HtmlAssetActivity {

  @Override
  protected String getAssetUrl() {
    return getString(R.string.privacy_policy_url);
  }
}
