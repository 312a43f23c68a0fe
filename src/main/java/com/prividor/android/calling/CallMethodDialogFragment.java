/*
 * Shows a two-item chooser for how to call a contact: an HD call, or a dial of the contact's
 * number. newInstance packs the name and number into the fragment arguments, and onCreateDialog
 * reads them back to build the title and the dial label. Taps go to the parent fragment, which
 * must implement CallMethodSelectionListener to receive them. The listener is bound in onAttach
 * and dropped in onDetach, right after onDialogDetached is sent to it.
 */
package com.prividor.android.calling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.prividor.android.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

import app.core.AppLogger;
import app.model2.Contact;

/**
 * A modal dialog that allows a user to select which calling method should be used to place the
 * phone call.
 */
public class CallMethodDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

  private static String LOG_TAG = CallMethodDialogFragment.class.getName();

  private static String EXTRA_DISPLAY_NAME = "displayName";
  private static String EXTRA_PHONE_NUMBER = "phoneNumber";

  /**
   * Parent fragment found at attach time; it stays null when the parent does not implement the
   * interface, and then clicks are ignored.
   */
  private CallMethodSelectionListener listener;

  public interface CallMethodSelectionListener {

    void onHdCallSelected();

    void onDialSelected();

    void onDialogDetached();
  }

  /**
   * The contact must be non-null; its fields go into the arguments so that the framework can
   * restore them if it re-creates the fragment.
   */
  public static CallMethodDialogFragment newInstance(Contact contact) {
    CallMethodDialogFragment dialogFragment = new CallMethodDialogFragment();

    Bundle arguments = new Bundle();
    arguments.putString(EXTRA_DISPLAY_NAME, contact.getDisplayName());
    arguments.putString(EXTRA_PHONE_NUMBER, contact.getPhoneNumber());
    dialogFragment.setArguments(arguments);

    return dialogFragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Fragment target = getParentFragment();
    if (target instanceof CallMethodSelectionListener) {
      this.listener = (CallMethodSelectionListener) target;
    } else {
      AppLogger.logWarning(LOG_TAG, "ParentFragment does not implement CallMethodSelectionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    if (listener != null) {
      listener.onDialogDetached();
    }
    listener = null;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    Bundle arguments = getArguments();

    String contactName = arguments.getString(EXTRA_DISPLAY_NAME);
    String phoneNumber = arguments.getString(EXTRA_PHONE_NUMBER);

    if (contactName != null) {
      String title = getString(R.string.audio_calling_method_dialog_title, contactName);
      builder.setTitle(title);
    }

    if (phoneNumber != null) {
      // Reformats the number in national style, using the device locale's country as the default
      // region; on a parse failure the error is logged and the raw string is shown unchanged.
      try {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        phoneNumber = phoneUtil.format(phoneUtil.parse(phoneNumber, Locale.getDefault().getCountry()),
            PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
      } catch (NumberParseException ex) {
        AppLogger.logError(LOG_TAG, "Failed to parse contact phone number.", ex);
      }
    }

    // Item order matters: onClick maps index 0 to the HD call and index 1 to dialing.
    CharSequence[] choices = new CharSequence[]{
        getString(R.string.audio_calling_method_dialog_hd_call),
        getString(R.string.audio_calling_method_dialog_dial, phoneNumber),
    };

    builder.setItems(choices, this);

    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);

    return dialog;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (this.listener == null) {
      return;
    }

    switch (which) {
      case 0:
        listener.onHdCallSelected();
        break;
      case 1:
        listener.onDialSelected();
        break;
    }
  }
}
