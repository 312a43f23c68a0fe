/*
 * Callback through which dialer lists report the contact a user picked.
 */
package com.prividor.android.calling;

import app.model2.Contact;

public interface ContactSelectionListener {

  void onContactSelected(Contact contact);
}
