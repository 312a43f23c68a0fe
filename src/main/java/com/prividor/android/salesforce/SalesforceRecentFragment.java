/*
 * Shows the user's recent Salesforce records as a list of display names. refresh runs recentLoader
 * through the app dispatcher, and its delivery fills items and the adapter together. A tap hands
 * the matching record to SalesforceItemClickHandler's preview loader. openContact prefers an
 * existing conversation with the record's email address and otherwise opens compose, addressed
 * either to a stored contact or to a recipient built from the record's talker names.
 */
package com.prividor.android.salesforce;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prividor.android.R;
import com.prividor.android.activity.BaseListFragment;
import com.prividor.android.api.SalesforceObject;
import com.prividor.android.api.SalesforceRecentEnvelope;
import com.prividor.android.api.Talker;
import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.compose.RecipientInfo;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.exceptions.ApiException;

import java.util.ArrayList;
import java.util.List;

import app.core.TaskScheduler;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;

/**
 * Lists the user's recent Salesforce records. A tapped record goes through
 * {@link SalesforceItemClickHandler}, which calls back openContact or openConversation.
 */
public class SalesforceRecentFragment extends BaseListFragment {
    /**
     * Records in the same order as the adapter's labels, so that list positions index into it.
     */
    private final List<SalesforceObject> items = new ArrayList<>();

    private final TaskScheduler.ApiTask<Void, SalesforceRecentEnvelope> recentLoader =
            new TaskScheduler.ApiTask<Void, SalesforceRecentEnvelope>() {
                @Override
                protected SalesforceRecentEnvelope compute(Void input) throws ApiException {
                    // The server fetch. Its result, or any ApiException, is passed to
                    // deliverWithError.
                    return getApp().getApiClient().fetchSalesforceRecent();
                }

                @Override
                protected void deliverWithError(SalesforceRecentEnvelope result, Void input, ApiException ex) {
                    // Results that arrive after the fragment's content is gone are dropped.
                    if (!isContentReady()) {
                        return;
                    }
                    // A failed fetch, or one without a record list, shows the fetch-error text and
                    // clears the adapter, so that no stale rows remain.
                    if (result == null || result.getSalesforceObjects() == null) {
                        setEmptyText(getString(R.string.salesforce_cant_fetch_contacts));
                        setListAdapter(null);
                        return;
                    }
                    // Replaced rather than appended, so a refresh does not duplicate rows and
                    // positions stay aligned with the labels.
                    items.clear();
                    items.addAll(result.getSalesforceObjects());
                    List<String> labels = new ArrayList<>();
                    for (SalesforceObject item : items) {
                        labels.add(item.getDisplayName());
                    }
                    setListAdapter(new ArrayAdapter<>(getContextOrApp(), android.R.layout.simple_list_item_1, labels));
                }
            };

    public static SalesforceRecentFragment newInstance() {
        return new SalesforceRecentFragment();
    }

    @Override
    public void refresh() {
        // Each refresh starts the same loader instance again, with no input.
        getApp().getDispatcher().execute(recentLoader, null);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The record at the tapped position goes to a new handler, which is given this fragment so
        // it can call back openContact or openConversation.
        getApp().getDispatcher().execute(new SalesforceItemClickHandler(getActivity(), this).getPreviewLoader(), items.get(position));
    }

    /**
     * Opens the conversation with the record's person, or compose to that person when there is none.
     */
    public void openContact(SalesforceObject item) {
        // Records without an email address cannot be matched or addressed, so nothing happens for
        // them. Nothing happens either once the fragment is detached from its activity.
        String emailAddress = item.getEmailAddress();
        if (emailAddress == null || getActivity() == null) {
            return;
        }
        Contact contact = getStore().getContactByEmail(emailAddress);
        // A conversation is looked up only when the email belongs to a stored contact.
        ConversationInfo conversation = contact == null ? null : getStore().getConversationForTalker(contact.getId());
        if (conversation != null) {
            openConversation(conversation);
            return;
        }
        ComposeActivity.Builder builder = ComposeActivity.builder(getActivity());
        // A stored contact is addressed by id. Otherwise a recipient is built from the email
        // address and the Salesforce person's talker first and last names.
        if (contact != null) {
            builder.addContactId(contact.getId());
        } else {
            Talker talker = item.getSalesforcePerson().getTalker();
            builder.addComposableContact(new RecipientInfo(emailAddress, talker.getFirstName(), talker.getLastName()));
        }
        builder.setPopTransition(false);
        // Request code 0. The enter-from-right transition is applied after the start.
        startActivityForResult(builder.build(), 0);
        ActivityTransitions.enterFromRight(getActivity());
    }

    public void openConversation(ConversationInfo info) {
        // A null conversation, or a fragment without an activity, is ignored.
        if (info == null || getActivity() == null) {
            return;
        }
        Intent intent = ConversationActivity.createIntent(getActivity(), info);
        startActivityForResult(intent, 0);
        ActivityTransitions.enterFromRight(getActivity());
    }
}
