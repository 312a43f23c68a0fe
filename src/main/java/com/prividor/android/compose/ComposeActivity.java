/*
 * Hosts a ComposeFragment in a single-fragment activity and defines the Intent that starts it.
 * Callers use the Builder, whose build() derives the showContacts flag and passes all values to
 * createIntent, which writes them as extras. ensureToolbar reads the same extra keys back and
 * hands them to ComposeFragment.newInstance, so the keys in both places must match. Activity
 * results go to the fragment. Back presses are blocked while the fragment has active media;
 * otherwise the activity closes with a slide chosen by the popTransition extra.
 */
package com.prividor.android.compose;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import java.util.ArrayList;

import app.core.util.Lists;
import app.util.ActivityTransitions;

public class ComposeActivity extends SingleFragmentActivity {

    /**
     * Builds the content fragment from the launch Intent; each extra read here has a default for
     * when it is absent.
     */
    @Override
    protected Fragment ensureToolbar() {

        Intent intent = getIntent();
        long[] selectedContactIds = intent.getLongArrayExtra("selectedContactIds");
        ArrayList<RecipientInfo> selectedComposableContacts = intent.getParcelableArrayListExtra
                ("selectedComposableContacts");
        String title = intent.getStringExtra("title");
        // Without a showContacts extra, contacts are shown only when no contact ids were passed;
        // intents made by the Builder always carry this extra.
        boolean showContacts = intent.getBooleanExtra("showContacts",
                selectedContactIds == null || selectedContactIds.length == 0);
        String defaultMessage = intent.getStringExtra("defaultMessage");
        // Defaults to false here, while the Builder defaults to true and always writes this extra.
        boolean allowsOneToOneConversations = intent.getBooleanExtra("allowsOneToOneConversations", false);
        long meetingGroupId = intent.getLongExtra("meetingGroupId", 0L);
        String externalId = intent.getStringExtra("externalId");

        return ComposeFragment.newInstance(selectedContactIds, selectedComposableContacts, title, showContacts,
                defaultMessage, allowsOneToOneConversations, meetingGroupId, externalId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward the result to the compose fragment with the request code reduced to its lower 16 bits
        for (Fragment frag : getSupportFragmentManager().getFragments()) {
            // Only the first ComposeFragment found gets the result, e.g. requestCode 0x10005
            // reaches it as 5; with no such fragment the activity handles the code unchanged.
            if (frag instanceof ComposeFragment) {
                frag.onActivityResult(requestCode & 0xffff, resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public static ComposeActivity.Builder builder(Context context) {
        return new ComposeActivity.Builder(context);
    }

    /**
     * Collects launch options, with each setter returning this for chaining; build() resets no
     * fields, so it can be called again and reuses the same list.
     */
    public static class Builder {
        private long[] contactIds;
        private String title;
        /**
         * Boxed so that null means unset, which lets build() derive the value.
         */
        private Boolean showContacts;
        private Context context;
        private boolean popTransition;
        private String externalId;
        private String defaultMessage;
        private boolean allowsOneToOneConversations = true;
        /**
         * Starts empty, so build() and the add methods never see a null list.
         */
        private ArrayList<RecipientInfo> composableContacts = Lists.newArrayList();
        private long meetingGroupId;

        public Builder(Context context) {
            this.context = context;
        }

        public Intent build() {
            // An explicit setShowContacts wins. Otherwise contacts are shown only with no contact
            // ids and no composable contacts; after addRecipient("x") the list has size 1, so
            // showContacts is false.
            boolean showContacts = (this.showContacts != null) ? this.showContacts : ((contactIds == null || contactIds
                    .length == 0) && composableContacts.size() == 0);
            return createIntent(context, contactIds, composableContacts, title, allowsOneToOneConversations,
                    showContacts, defaultMessage, meetingGroupId, popTransition, externalId);
        }

        public ComposeActivity.Builder setContactIds(long[] contactIds) {
            // Stores the array itself, so later changes made by the caller appear in a later
            // build().
            this.contactIds = contactIds;
            return this;
        }

        /**
         * Replaces any earlier ids with a one-element array, so two calls keep only the last id.
         */
        public ComposeActivity.Builder addContactId(long contactId) {
            this.setContactIds(new long[]{contactId});
            return this;
        }

        // Put string recipients in a new composable contact and add it to the list
        public ComposeActivity.Builder addRecipient(String recipient) {
            this.addRecipients(new String[]{recipient});
            return this;
        }

        public ComposeActivity.Builder addRecipients(String[] recipients) {
            // A null array adds nothing; each recipient becomes a RecipientInfo whose other two
            // fields are null.
            if (recipients != null) {
                for (String recipient : recipients) {
                    composableContacts.add(new RecipientInfo(recipient, null, null));
                }
            }
            return this;
        }

        public ComposeActivity.Builder addComposableContact(RecipientInfo composableContact) {
            composableContacts.add(composableContact);
            return this;
        }

        public ComposeActivity.Builder setDefaultMessage(String defaultMessage) {
            this.defaultMessage = defaultMessage;
            return this;
        }

        public ComposeActivity.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ComposeActivity.Builder setAllowsOneToOne(boolean allowsOneToOneConversations) {
            this.allowsOneToOneConversations = allowsOneToOneConversations;
            return this;
        }

        public ComposeActivity.Builder setShowContacts(boolean showContacts) {
            this.showContacts = showContacts;
            return this;
        }

        public ComposeActivity.Builder setPopTransition(boolean popTransition) {
            this.popTransition = popTransition;
            return this;
        }

        public ComposeActivity.Builder setMeetingGroupId(long meetingGroupId) {
            this.meetingGroupId = meetingGroupId;
            return this;
        }

        public ComposeActivity.Builder setExternalId(String externalId) {
            this.externalId = externalId;
            return this;
        }
    }

    /**
     * Writes every option under the keys that ensureToolbar reads back.
     */
    private static Intent createIntent(Context packageContext,
                                       long[] selectedContactIds,
                                       ArrayList<RecipientInfo> composableContacts,
                                       String title,
                                       boolean allowsOneToOneConversations,
                                       boolean showContacts,
                                       String defaultMessage,
                                       long meetingGroupId,
                                       boolean usePopTransition,
                                       String externalId) {
        Intent compose = new Intent(packageContext, ComposeActivity.class);
        compose.putExtra("selectedContactIds", selectedContactIds);

        // The extra is left out only when the flag is set and no contact ids are given
        if (!usePopTransition || selectedContactIds != null && selectedContactIds.length > 0) {
            compose.putExtra("popTransition", true);
        }

        // An empty list is left out, so the activity then reads null instead of an empty list.
        if (composableContacts != null && composableContacts.size() > 0) {
            compose.putParcelableArrayListExtra("selectedComposableContacts", composableContacts);
        }
        // A null title is left out, which the activity reads back as null as well.
        if (title != null) {
            compose.putExtra("title", title);
        }
        compose.putExtra("allowsOneToOneConversations", allowsOneToOneConversations);
        compose.putExtra("showContacts", showContacts);
        // defaultMessage and externalId are written even when null.
        compose.putExtra("defaultMessage", defaultMessage);
        compose.putExtra("meetingGroupId", meetingGroupId);
        compose.putExtra("externalId", externalId);
        return compose;

    }


    /**
     * Back is swallowed when there is no content fragment or when it reports active media; the
     * cast requires the content fragment to be a ComposeFragment.
     */
    @Override
    public void onBackPressed() {
        ComposeFragment composeFragment = (ComposeFragment) getContentFragment();
        if (composeFragment == null || composeFragment.hasActiveMedia()) {
            return;
        }
        super.onBackPressed();
        // Read after the activity starts finishing, to pick the exit animation: a popTransition
        // extra set to true slides right, and otherwise the activity slides to the bottom.
        boolean usePopTransition = getIntent().getBooleanExtra("popTransition", false);
        if (usePopTransition) {
            ActivityTransitions.exitToRight(this);
        } else {
            ActivityTransitions.exitToBottom(this);
        }
    }
}
