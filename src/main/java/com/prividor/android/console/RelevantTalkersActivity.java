/*
 * Lists active contacts whose talkerRelevance is above zero, sorted by the contacts-source name
 * field, through ContactListFragment's search and counting.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.database.tables.ContactTable;
import app.util.ActivityTransitions;

public class RelevantTalkersActivity extends SingleFragmentActivity
{
    public static Intent newIntent(Context context)
    {
        return new Intent(context, RelevantTalkersActivity.class);
    }

    @Override protected Fragment ensureToolbar()
    {
        return new RelevantTalkersFragment();
    }

    /**
     * Applies the slide whenever the activity finishes, the back press included.
     */
    @Override public void finish()
    {
        super.finish();
        ActivityTransitions.slideLeftToRight(this);
    }

    public static final class RelevantTalkersFragment extends ContactListFragment
    {
        @Override public String title()
        {
            return "Relevant Talkers";
        }

        /**
         * A contact with relevance 0 or below is left out; search text is added on top of this
         * query in startSearch.
         */
        @Override public ContactTable.ContactQuery buildNoResultsMessage()
        {
            return ContactTable.ContactQuery.ACTIVE.whereGreater("talkerRelevance", 0L).sortByName(getStore().getContactsSource());
        }
    }
}
