/*
 * Shows every active contact in a list ordered by the default name field, inside a single-fragment
 * screen whose fragment comes from ensureToolbar; leaving the screen plays a left-to-right slide.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.database.tables.ContactTable;
import app.util.ActivityTransitions;

import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.contacts.ContactNameField;

public class AllContactsInDatabaseActivity extends SingleFragmentActivity {
  public static Intent createIntent(Context context) {
    return new Intent(context.getApplicationContext(), AllContactsInDatabaseActivity.class);
  }

  @Override protected Fragment ensureToolbar() {
    return new AllTalkersFragment();
  }

  @Override
  public void finish() {
    super.finish();
    ActivityTransitions.slideLeftToRight(this);
  }

  public static final class AllTalkersFragment extends ContactListFragment {

    @Override public ContactTable.ContactQuery buildNoResultsMessage() {
      // The value is a query, not a message: the inherited list runs it, so this picks only active
      // contacts and sorts them by the default name field.
      return ContactTable.ContactQuery.ACTIVE.orderByName(ContactNameField.defaultValue());
    }

    @Override public String title() {
      return "All Talkers";
    }
  }
}
