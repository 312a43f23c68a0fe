/*
 * Shows one action panel menu entry and turns a tap on it into an event. bind stores the menu item
 * and sets the row's text and start icon from the item's resource ids; onClick maps the stored
 * item to a new event object through eventFor and posts it on the account manager's event bus.
 * bind has to run before the row can be tapped, since onClick reads the item that bind stored.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.prividor.android.conversation.actionpanel.menu.ActionPanelItem;

import app.core.AccountManager;
import app.model.records.ToggleFavoriteEvent;
import app.model.records.OpenGalleryEvent;
import app.model.records.ShowMuteMenuEvent;
import app.model.records.SearchMessagesEvent;
import app.model.records.ShowLeaveDialogEvent;
import app.model.records.ShowExportDialogEvent;
import app.model.records.ReturnToConversationEvent;
import app.model.records.OpenInvitationLinkEvent;
import app.model.records.AddMembersEvent;
import app.model.records.OpenFilesEvent;
import app.model.records.CreateGroupEvent;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.ServiceContext;

/**
 * A plain menu row: its text and icon come from the menu item, and a tap posts the event that the
 * panel fragments handle for that item. The row's view is the text view.
 */
public class ActionPanelItemViewHolder extends ActionPanelViewHolder implements View.OnClickListener {
    /**
     * Replaced on every bind, so a recycled holder acts for whichever item it was last bound to.
     */
    private ActionPanelItem menuItem;

    public ActionPanelItemViewHolder(View itemView, int panelType, Context context) {
        super(itemView);
        // Set once per holder and kept across rebinding, because the item to act on is read when
        // the tap happens.
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(ActionPanelItem menuItem, ServiceContext serviceContext, ConversationInfo group, Contact contact, int count, boolean changeFavorite) {
        this.menuItem = menuItem;
        TextView textView = (TextView) itemView;
        textView.setText(menuItem.getTextResId());
        // The relative drawable goes on the start side, which flips in right-to-left layouts; 0
        // means no drawable, so an item built without an icon, such as EXPORT_CONVERSATION, shows
        // text only.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(menuItem.getIconResId(), 0, 0, 0);
    }

    @Override
    public void onClick(View v) {
        Object event = eventFor(menuItem);
        // eventFor gives null for items with no case below, such as VOICE_CALL or REMOVE_MEMBER,
        // and the tap then does nothing.
        if (event != null) {
            AccountManager.getInstance().getEventBus().post(event);
        }
    }

    /**
     * Builds a fresh event on every tap, so no event object is shared between posts.
     */
    private static Object eventFor(ActionPanelItem menuItem) {
        switch (menuItem) {
            case NOTIFICATIONS: return new ShowMuteMenuEvent();
            case SEARCH_MESSAGES: return new SearchMessagesEvent();
            case EXPORT_CONVERSATION: return new ShowExportDialogEvent();
            case GALLERY: return new OpenGalleryEvent();
            case FILES: return new OpenFilesEvent();
            case FAVORITE: return new ToggleFavoriteEvent();
            case CREATE_GROUP: return new CreateGroupEvent();
            case INVITATION_LINK: return new OpenInvitationLinkEvent();
            case ADD_MEMBER: return new AddMembersEvent();
            case LEAVE: return new ShowLeaveDialogEvent();
            case SEND_MESSAGE: return new ReturnToConversationEvent();
            default: return null;
        }
    }
}
