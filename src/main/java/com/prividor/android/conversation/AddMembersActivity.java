/*
 * Hosts the add-members screen for one conversation, passing the conversation id from the launch
 * intent to AddMembersFragment and sliding out to the right on finish.
 */
package com.prividor.android.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.core.AccountManager;
import app.core.AppLogger;
import app.util.ActivityTransitions;
import app.core.util.Preconditions;

public class AddMembersActivity
        extends SingleFragmentActivity
{

    public static Intent newIntent (Context context, long conversationId)
    {
        // Ids of zero or below are rejected, since 0 is the value onCreate treats as missing.
        Preconditions.checkArgument(conversationId > 0);
        final Intent intent = new Intent(context, AddMembersActivity.class);
        intent.putExtra("conversationId", conversationId);
        return intent;
    }

    @Override
    protected Fragment ensureToolbar ()
    {

        return AddMembersFragment.newInstance(getIntent().getLongExtra("conversationId", 0));
    }

    @Override
    public void finish ()
    {
        super.finish();
        ActivityTransitions.exitToRight(this);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // A missing id or an unverified account finishes the activity at once; super.onCreate
        // still runs afterwards because Android requires it on every create.
        if (getIntent().getLongExtra("conversationId", 0) == 0 ||
                AccountManager.getInstance().isNotVerified())
        {
            AppLogger.logError("AddMembersActivity",
                    "AddMembersActivity started with conversation id 0",
                    new IllegalArgumentException());
            finish();
        }

        super.onCreate(savedInstanceState);
    }
}
