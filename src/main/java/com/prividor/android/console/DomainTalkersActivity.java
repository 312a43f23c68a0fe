/*
 * Lists active contacts filtered by a boolean flag: true for in-domain talkers, false for external
 * talkers. createIntent stores the flag as an extra, and the activity reads it for its toolbar
 * title. DomainTalkersFragment reads the same extra in onCreate to build its ContactQuery and its
 * title, so title and list agree. A missing extra counts as true.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.database.tables.ContactTable.ContactQuery;
import app.util.ActivityTransitions;

public class DomainTalkersActivity extends SingleFragmentActivity {

    public static Intent createIntent(Context context, boolean filterByInternalTalkers) {
        Intent intent = new Intent(context, DomainTalkersActivity.class);
        intent.putExtra(filterByInternalTalkersKey, filterByInternalTalkers);
        return intent;
    }

    @Override
    protected Fragment ensureToolbar() {
        DomainTalkersFragment fragment = new DomainTalkersFragment();
        // The fragment's onCreate reads the same extra again, so the value set here and the one
        // read later match.
        fragment.setFilterByInternalTalkers(getIntent().getBooleanExtra(filterByInternalTalkersKey, true));
        return fragment;
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so the slide covers the closing of this screen.
        ActivityTransitions.slideLeftToRight(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean filterByInternalTalkers = getIntent().getBooleanExtra(filterByInternalTalkersKey, true);
        String title = filterByInternalTalkers ? "In Domain Talkers" : "External Talkers";
        setToolbarTitle(title);
    }

    public static final class DomainTalkersFragment extends ContactListFragment {
        private boolean filterByInternalTalkers = true;

        /**
         * A fragment rebuilt after rotation or process restore reads the flag from the activity's
         * intent, as the activity's own title does.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            filterByInternalTalkers = requireActivity().getIntent().getBooleanExtra(filterByInternalTalkersKey, true);
        }

        @Override
        public ContactQuery buildNoResultsMessage() {
            // Passes the flag directly to byPrimaryDomain on the ACTIVE query.
            return ContactQuery.ACTIVE.byPrimaryDomain(filterByInternalTalkers);
        }

        @Override
        public String title() {
            return filterByInternalTalkers ? "In Domain Talkers" : "External Talkers";
        }

        public void setFilterByInternalTalkers(boolean filterByInternalTalkers) {
            this.filterByInternalTalkers = filterByInternalTalkers;
        }
    }

    /**
     * Static and final, so createIntent and both readers can use it even though it is declared
     * last.
     */
    private final static String filterByInternalTalkersKey = "filterByInternalTalkersKey";
}
