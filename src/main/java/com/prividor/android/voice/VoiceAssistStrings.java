package com.prividor.android.voice;

import android.content.Context;

import com.prividor.android.R;

import app.core.AccountManager2;
import app.model2.Contact;

/**
 * Provides the voice assist strings and combines them with user-specific details.
 */
class VoiceAssistStrings {

  private Contact currentUser;

  /**
   * The primary contact is looked up once and cached. The result is the greeting, the turned-on
   * text and the detail text, joined by newlines.
   */
  String getFirstTimeGreeting(Context context) {
    if (currentUser == null) {
      currentUser = AccountManager2.getInstance().getPrimaryContact();
    }
    return context.getString(R.string.voice_assist_first_time_greeting, currentUser.getFirstName())
        + "\n" + context.getString(R.string.voice_assist_turned_on) +
        "\n" + context.getString(R.string.voice_assist_detail_message);
  }

  String getTurnedOnText(Context context) {
    return context.getString(R.string.voice_assist_turned_on);
  }

  String getTurnedOffText(Context context) {
    return context.getString(R.string.voice_assist_turned_off_toast);
  }
}
