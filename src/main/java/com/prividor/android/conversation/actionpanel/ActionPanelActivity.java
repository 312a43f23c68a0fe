/*
 * Builds launch intents for an action panel and, on creation, picks the panel fragment from the
 * "actionPanelType" extra: 0 gives the bot panel, 2 the contact panel, and any other value the
 * group panel. Each factory writes the ids that its fragment branch reads back. Closing the
 * activity runs a slide-out-to-the-right transition after finishing.
 */
package com.prividor.android.conversation.actionpanel;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prividor.android.activity.SingleFragmentActivity;

import app.util.ActivityTransitions;

public class ActionPanelActivity extends SingleFragmentActivity {
    /**
     * Omits "isNotificationBot", so the bot panel reads it back as false.
     */
    public static Intent createBotIntent(Context context, long conversationId, long contactId) {
        return new Intent(context, ActionPanelActivity.class)
                .putExtra("conversationId", conversationId)
                .putExtra("contactId", contactId)
                .putExtra("actionPanelType", 0);
    }

    /**
     * This factory uses type 0, which routes to BotActionPanelFragment. Only the type 0 branch
     * reads "isNotificationBot".
     */
    public static Intent createNotificationBotIntent(Context context, long conversationId, long contactId,
                                                     boolean isNotificationBot) {
        return new Intent(context, ActionPanelActivity.class)
                .putExtra("conversationId", conversationId)
                .putExtra("contactId", contactId)
                .putExtra("actionPanelType", 0)
                .putExtra("isNotificationBot", isNotificationBot);
    }

    /**
     * Type 2 sends both ids to the contact panel branch.
     */
    public static Intent createContactIntent(Context context, long conversationId, long contactId) {
        return new Intent(context, ActionPanelActivity.class)
                .putExtra("conversationId", conversationId)
                .putExtra("contactId", contactId)
                .putExtra("actionPanelType", 2);
    }

    /**
     * Puts the literal 0 as the conversation id, so the contact panel opens with only a contact id
     * and a conversation id of 0.
     */
    public static Intent createContactOnlyIntent(Context context, long contactId) {
        return new Intent(context, ActionPanelActivity.class)
                .putExtra("conversationId", 0)
                .putExtra("contactId", contactId)
                .putExtra("actionPanelType", 2);
    }

    /**
     * Type 1 has no branch of its own in ensureToolbar and reaches the group panel through the
     * final return. No contact id is stored because the group panel reads only the conversation
     * id.
     */
    public static Intent createConversationIntent(Context context, long conversationId) {
        return new Intent(context, ActionPanelActivity.class)
                .putExtra("conversationId", conversationId)
                .putExtra("actionPanelType", 1);
    }

    /**
     * Returns the fragment this single-fragment activity hosts. A missing "actionPanelType"
     * defaults to 0, so a bare intent opens the bot panel, and missing ids are read as 0.
     */
    @Override
    protected Fragment ensureToolbar() {
        final Intent intent = getIntent();
        int number = intent.getIntExtra("actionPanelType", 0);

        if (number == 0) {
            return BotActionPanelFragment.newInstance(intent.getLongExtra("conversationId", 0),
                    intent.getLongExtra("contactId", 0),
                    intent.getBooleanExtra("isNotificationBot", false));
        }

        if (number == 2) {
            return ContactActionPanelFragment.newInstance(intent.getLongExtra("conversationId", 0),
                    intent.getLongExtra("contactId", 0));
        }

        return GroupActionPanelFragment.newInstance(intent.getLongExtra("conversationId", 0));
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the exit transition applies to the closing activity, for
        // every path that ends it through finish().
        ActivityTransitions.exitToRight(this);
    }
}
