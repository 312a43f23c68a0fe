package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.conversation.actionpanel.menu.ActionPanelItem;

import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.ServiceContext;

/**
 * A row of the action panel, bound to its menu item and to the panel's conversation and contact.
 */
public abstract class ActionPanelViewHolder extends RecyclerView.ViewHolder {

    public ActionPanelViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(ActionPanelItem menuItem, ServiceContext serviceContext, ConversationInfo group, Contact contact, int count, boolean changeFavorite);
}
