package com.prividor.android.voice;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.prividor.android.R;

import app.core.AccountManager;
import de.greenrobot.event.EventBus;

/**
 * Prompts whether to play back waiting messages. Each button produces a PlaybackChoice for the app
 * event bus.
 */
public class PlaybackPromptDialog extends DialogFragment {

  private AlertDialog dialogBuilder;
  private EventBus eventBus;
  private String countText = "";

  private EventBus getEventBus() {
    if (eventBus == null) {
      eventBus = AccountManager.getInstance().getEventBus();
    }
    return eventBus;
  }

  /**
   * Must run after the fragment is attached, because getString needs a context. It must also run
   * before the dialog is created, since the title reads countText then. Counts above 99 use a
   * fixed phrase.
   */
  public void setCount(int count) {
    if (count > 99) {
      countText = getString(R.string.voice_assist_message_playback_more_than_99_msgs);
    } else {
      countText = Integer.toString(count);
    }
  }

  /**
   * The title is built from countText at creation time; a later setCount does not change a shown
   * dialog.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getString(R.string.voice_assist_message_playback_prompt_title, countText));
    builder.setMessage(R.string.voice_assist_message_playback_prompt_details);
    builder
        .setPositiveButton(R.string.voice_assist_message_playback_prompt_button_yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Yes produces a confirmed choice; the no handler below produces an unconfirmed one.
            getEventBus().post(new PlaybackChoice(true));
          }
        });
    builder.setNegativeButton(R.string.voice_assist_message_playback_prompt_button_no, new DialogInterface.OnClickListener
        () {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        getEventBus().post(new PlaybackChoice(false));
      }
    });
    dialogBuilder = builder.create();
    return dialogBuilder;
  }
}
