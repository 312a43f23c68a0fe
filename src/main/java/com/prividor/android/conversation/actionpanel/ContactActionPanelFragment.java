/*
 * Action panel for a person's contact. It is built with the two-argument createArguments and hands
 * 2 to the adapter as its showMuteMenu value. It adds one handler: selecting a contact opens that
 * contact's existing conversation with "unwindNavStack" set. When the store has no such
 * conversation, it opens the compose screen with the contact's id instead.
 */
package com.prividor.android.conversation.actionpanel;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.conversation.ConversationActivity;

import app.model.records.ContactSelectedEvent;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;

public class ContactActionPanelFragment extends ActionPanelBaseFragment {

    public static ActionPanelBaseFragment newInstance(long conversationId, long contactId) {
        ContactActionPanelFragment contactActionPanelFragment = new ContactActionPanelFragment();
        contactActionPanelFragment
                .setArguments(createArguments(conversationId, contactId));
        return contactActionPanelFragment;
    }

    public void onEvent(ContactSelectedEvent event) {
        Contact contact = event.getContact();
        ConversationInfo conversation = getStore().getConversationForTalker(contact.getId());

        FragmentActivity activity = getActivity();
        if (conversation != null) {
            Intent intent = ConversationActivity.createIntent(activity, conversation);
            intent.putExtra("unwindNavStack", true);
            startActivity(intent);
        } else {
            ComposeActivity.Builder builder = ComposeActivity.builder(activity);
            builder.addContactId(contact.getId());
            // Request code 0 has no branch in the base onActivityResult, so its result goes to the
            // call router and to super.
            startActivityForResult(builder.build(), 0);
        }
        ActivityTransitions.enterFromRight(activity);
    }

    @Override
    protected int showMuteMenu() {
        return 2;
    }
}
