package app.cache.query;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prividor.android.R;

/** Reads the voice assist preferences. */
public class VoiceAssistSettings {

  private final SharedPreferences prefs;
  /**
   * Kept to resolve preference keys and defaults from string resources on every read.
   */
  private Context context;

  /**
   * Initializes the preferences reader, caching default shared preferences.
   *
   * @param context Application context.
   */
  public VoiceAssistSettings(Context context) {
    this.context = context;
    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Get the voice assist setting for messages.
   *
   * @return the users preference for messages.
   */
  public String getMessagesSetting() {
    return prefs.getString(
        context.getString(R.string.voice_assist_messages_settings_preference_key),
        context.getString(R.string.voice_assist_messages_settings_smart));
  }

  /**
   * Get the voice assist setting for voice messages.
   *
   * @return the users preference for voice messages.
   */
  public String getVoiceMessagesSetting() {
    // Defaults to the same smart resource as the messages setting, so both settings share that
    // default.
    return prefs.getString(
        context.getString(R.string.voice_assist_voice_messages_settings_preference_key),
        context.getString(R.string.voice_assist_messages_settings_smart));
  }
}
