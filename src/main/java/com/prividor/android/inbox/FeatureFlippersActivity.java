/*
 * Opens a screen that hosts a preference fragment built from R.xml.feature_flippers inside the
 * activity_fragment layout. createIntent returns the explicit intent that starts it.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;

/**
 * Shows the feature flippers of R.xml.feature_flippers, kept in the default shared preferences
 * where MainActivity sets their defaults.
 */
public class FeatureFlippersActivity extends ToolbarActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, FeatureFlippersActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setToolbarTitleRes(R.string.feature_flippers_title);
        // Only on first creation; after recreation the fragment manager restores the fragment
        // already in the container, and replacing it here would throw away the restored one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new FeatureFlippersFragment()).commit();
        }
    }

    public static class FeatureFlippersFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the preference tree when the fragment is created, before its view exists,
            // which is the order PreferenceFragment expects.
            addPreferencesFromResource(R.xml.feature_flippers);
        }
    }
}
