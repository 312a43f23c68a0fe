/*
 * Opens the connecting-contact screen for a contact, carrying the contact, its source conversation
 * info, a phone number and a calling-back flag as intent extras into ConnectingContactFragment.
 * createIntent writes the extras and ensureToolbar reads them back under the same keys, so a key
 * changed in one place must be changed in the other. Finishing plays a slide-out to the right.
 */
package com.prividor.android.conversation;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.model2.Contact;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;

public class ConnectingContactActivity
        extends SingleFragmentActivity
{

    public static Intent createIntent(Context context,
                                   Contact contact,
                                   ConversationInfo sourceConversationInfo,
                                   String phoneNumber,
                                   boolean callingBack)
    {
        Intent intent = new Intent(context, ConnectingContactActivity.class);
        return intent.putExtra("extra_contact_info", contact)
                .putExtra("extra_source_conversation_info", sourceConversationInfo)
                .putExtra("extra_phone_number", phoneNumber)
                .putExtra("extra_calling_back", callingBack);
    }

    @Override
    protected Fragment ensureToolbar()
    {
        final Intent intent = getIntent();
        // Extras absent from the intent come back as null, and the calling-back flag defaults to
        // false; the fragment receives these values unchanged.
        final Contact contact = intent.getParcelableExtra("extra_contact_info");
        final ConversationInfo sourceConversationInfo = intent.getParcelableExtra("extra_source_conversation_info");
        final String phoneNumber = intent.getStringExtra("extra_phone_number");
        final boolean callingBack = intent.getBooleanExtra("extra_calling_back", false);
        // createIntent never sets this extra, so it is 0 unless the launching intent adds it.
        final int notificationId = intent.getIntExtra("notification_id", 0);

        return ConnectingContactFragment.newInstance(contact,
                sourceConversationInfo,
                phoneNumber,
                callingBack,
                notificationId);
    }

    @Override
    public void finish()
    {
        super.finish();
        ActivityTransitions.exitToRight(this);
    }
}
