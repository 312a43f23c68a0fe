/*
 * Lists the contacts marked as favorites, and relies on ContactListFragment for search, the
 * counted title and opening details.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.database.tables.ContactTable;
import app.util.ActivityTransitions;

public class FavoriteTalkersActivity extends SingleFragmentActivity
{

    public static Intent newIntent(Context context)
    {
        return new Intent(context, FavoriteTalkersActivity.class);
    }

    @Override protected Fragment ensureToolbar()
    {
        return new FavoriteTalkersFragment();
    }

    /**
     * Overriding finish rather than onBackPressed applies the slide to any close that goes through
     * finish, the back press included.
     */
    @Override public void finish()
    {
        super.finish();
        ActivityTransitions.slideLeftToRight(this);
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public static final class FavoriteTalkersFragment extends ContactListFragment
    {
        /**
         * Active contacts whose ids are in the store's favorite set, ordered by the
         * contacts-source name field; startSearch adds any search text on top of this query.
         */
        @Override public ContactTable.ContactQuery buildNoResultsMessage()
        {
            return ContactTable.ContactQuery.ACTIVE.whereIdIn(getStore().getFavoriteContactIds()).orderByName(getStore().getContactsSource());
        }

        @Override public String title()
        {
            return "Favorite Talkers";
        }
    }
}
