/*
 * Hosts the invitation-link screen for one conversation. createIntent stores the conversation id
 * as an extra, and ensureToolbar reads it back (0 when absent) to build the
 * InvitationLinkFragment. finish applies a right-side exit transition after the activity finishes.
 */
package com.prividor.android.conversation;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.util.ActivityTransitions;

public class InvitationLinkActivity extends SingleFragmentActivity
{

    public static Intent createIntent(Context context, long conversationId)
    {
        return new Intent(context, InvitationLinkActivity.class)
                .putExtra("conversationId", conversationId);
    }

    @Override
    protected Fragment ensureToolbar()
    {
        long conversationId = getIntent().getLongExtra("conversationId", 0);
        return InvitationLinkFragment.newInstance(conversationId);
    }

    @Override
    public void finish()
    {
        super.finish();
        ActivityTransitions.exitToRight(this);
    }
}
