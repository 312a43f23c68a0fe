package com.prividor.android.activity;

import com.prividor.android.R;

/**
 * Supplies the terms of use URL string resource as HtmlAssetActivity's asset URL.
 */
public class TermsOfUseActivity extends HtmlAssetActivity {

  @Override
  protected String getAssetUrl() {
    return getString(R.string.terms_of_use_url);
  }
}
