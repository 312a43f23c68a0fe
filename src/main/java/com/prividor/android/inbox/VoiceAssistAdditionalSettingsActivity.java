package com.prividor.android.inbox;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;

/**
 * Chooses how voice assist announces messages and voice messages. VoiceAssistSettings reads the
 * choices from the default shared preferences.
 */
public class VoiceAssistAdditionalSettingsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setToolbarTitleRes(R.string.voice_assist_menu_title);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new VoiceAssistSettingsFragment()).commit();
        }
    }

    public static class VoiceAssistSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.voice_assist_additional_settings);
        }
    }
}
