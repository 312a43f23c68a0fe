/*
 * Dialer whose contact taps store the selected contact and then place a call, but only when
 * checkNoActiveCall returns true; the toolbar shows the call title.
 */
package com.prividor.android.calling;

import com.prividor.android.R;

import app.model2.Contact;

public class CallDialerFragment extends UniversalDialerFragment {

  @Override
  protected ContactSelectionListener createSelectionListener() {
    return new ContactSelectionListener() {
      @Override
      public void onContactSelected(Contact contact) {
        setSelectedContact(contact);
        if (checkNoActiveCall()) {
          placeCallForContact();
        }
      }
    };
  }

  @Override
  protected int getTitleResId() {
    return R.string.call;
  }
}
