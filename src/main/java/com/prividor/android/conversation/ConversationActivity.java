package com.prividor.android.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.inbox.InboxActivity;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;

/**
 * The activity that holds a Conversation
 */
public class ConversationActivity extends SingleFragmentActivity {

    private static final String TAG = ConversationActivity.class.getSimpleName();

    private boolean unwindNavStack;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra gives 0. That value is stored for the fragment as is, under the bundle
        // returned by getArguments().
        long conversationId = intent.getLongExtra("conversationId", 0);
        Fragment fragment = getContentFragment();
        if (fragment != null) {
            fragment.getArguments().putLong("conversationId", conversationId);
        }
    }

    @Override
    protected Fragment ensureToolbar() {
        Intent intent = getIntent();
        // Missing ids default to 0. The whole intent is passed on so the fragment can read the
        // other extras.
        ConversationFragment fragment = ConversationFragment.newInstance(intent.getLongExtra("conversationId", 0),
                intent.getLongExtra("conversationRemoteId", 0), intent);
        return fragment;
    }

    /**
     * Build an intent to open a specific conversation in {@code context}
     *
     * @param context  The context
     * @param localId  The local id of the conversation to open
     * @param remoteId The remote id of the conversation to open
     * @return An intent to open the conversation
     */
    public static Intent createIntent(
            Context context,
            long localId,
            long remoteId) {
        return new Intent(context, ConversationActivity.class)
                .putExtra("conversationId", localId)
                .putExtra("conversationRemoteId", remoteId);
    }

    /**
     * Build an intent for starting a new group conversation
     *
     * @param context      Context to use for creating the intent.
     * @param localGroupId local id of the group to start the conversation with
     */
    public static Intent createNewGroupIntent(Context context, long localGroupId, long remoteGroupId) {
        // A new group conversation goes through the reply action. unwindNavStack makes Back go to
        // the inbox.
        Intent intent = createReplyIntent(context, localGroupId, remoteGroupId);
        intent.putExtra("newGroupConversation", true);
        intent.putExtra("unwindNavStack", true);
        return intent;
    }

    /**
     * Build a reply intent with a default message
     *
     * @param context        Context to use for creating the intent.
     * @param localGroupId   local id of the conversation
     * @param defaultMessage the message to prefill
     */
    public static Intent createReplyIntent(Context context, long localGroupId, long remoteGroupId, String defaultMessage) {
        Intent intent = createReplyIntent(context, localGroupId, remoteGroupId);
        intent.putExtra("defaultMessage", defaultMessage);
        return intent;
    }

    /**
     * Build an intent to open a conversation by its local id
     *
     * @param localConversationId local id of the conversation to open
     */
    public static Intent createIntent(Context context, long localConversationId) {
        // A remote id of 0 is used when only the local id is known.
        return createIntent(context, localConversationId, 0);
    }

    public static Intent createReplyIntent(Context context, long localConversationId, long remoteConversationId) {
        Intent intent = createIntent(context, localConversationId, remoteConversationId);
        intent.setAction("prividor.intent.action.REPLY");
        return intent;
    }

    public static Intent createNewGroupIntent(Context context, ConversationInfo info) {
        return createNewGroupIntent(context, info.getLocalId(), info.getRemoteId());
    }

    public static Intent createIntent(Context context, ConversationInfo info) {
        return createIntent(context, info.getLocalId(), info.getRemoteId());
    }

    /**
     * Build a search intent
     *
     * @param context          Context to use
     * @param conversationInfo The conversation information for the intent
     * @param searchMessageId  The message in the conversation to be searched for
     * @param searchQuery      The search query
     * @return Returns an intent with the information
     */
    public static Intent createSearchIntent(Context context, ConversationInfo conversationInfo, long searchMessageId, String searchQuery) {
        return createIntent(context, conversationInfo.getLocalId(), conversationInfo.getRemoteId())
                .putExtra("searchMessageId", searchMessageId)
                .putExtra("searchQuery", searchQuery);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        long conversationId = getIntent().getLongExtra("conversationId", 0);
        unwindNavStack = getIntent().getBooleanExtra("unwindNavStack", false);

        // Local id 0 means no conversation was given. The NullPointerException is only logged, to
        // record a stack trace, and is never thrown.
        if (conversationId == 0) {
            AppLogger.logError(TAG, "Started Conversation Activity with conversationID 0", new NullPointerException());
            finish();
        } else {
            androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        ConversationFragment fragment = (ConversationFragment) getContentFragment();
        if (fragment != null) {
            //If fragment has panels open
            if (fragment.closeOpenPanels()) {
                return;
            }

            if (unwindNavStack) {
                Intent intent = new Intent(this, InboxActivity.class);
                // With no inbox in the back stack the task is cleared. Otherwise the activities
                // above the existing inbox are cleared.
                if (!AccountManager.getInstance().getActivityTracker().isInboxVisible()) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                startActivity(intent);
                ActivityTransitions.exitToRight(this);
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConversationFragment) {
                // Only the low 16 bits of the request code are passed on; for example, 0x10005
                // becomes 5. Only the first ConversationFragment gets the result, and super is
                // then skipped.
                fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the early one in onCreate, plays the exit transition.
        ActivityTransitions.exitToRight(this);
    }
}
