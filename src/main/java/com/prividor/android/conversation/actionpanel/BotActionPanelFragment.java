/*
 * Action panel for a bot contact: newInstance passes the notification-bot flag through
 * createArguments, and showMuteMenu hands 0 to the adapter.
 */
package com.prividor.android.conversation.actionpanel;

public class BotActionPanelFragment extends ActionPanelBaseFragment {

    public static ActionPanelBaseFragment newInstance(long conversationId, long contactId, boolean isNotificationBot) {
        BotActionPanelFragment fragment = new BotActionPanelFragment();
        fragment.setArguments(createArguments(conversationId, contactId, isNotificationBot));
        return fragment;
    }

    @Override
    protected int showMuteMenu() {
        return 0;
    }
}
