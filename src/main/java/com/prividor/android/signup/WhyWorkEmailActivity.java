package com.prividor.android.signup;

import android.content.Context;
import android.content.Intent;

import com.prividor.android.activity.HtmlAssetActivity;

/**
 * Shows the bundled page explaining why a work e-mail address is needed.
 */
public class WhyWorkEmailActivity extends HtmlAssetActivity {

    /**
     * The transition id travels as the "backTransition" extra. The key must match wherever it is
     * read.
     */
    public static Intent createIntent(Context context, int backTransition) {
        Intent result = new Intent(context, WhyWorkEmailActivity.class);
        result.putExtra("backTransition", backTransition);
        return result;
    }

    @Override
    protected String getAssetUrl() {
        // The page must be bundled under assets with exactly this file name.
        return "file:///android_asset/why-work-email.html";
    }
}
