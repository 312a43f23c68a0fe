/*
 * Fills a list row with the contact's properties by copying each label and value pair into a
 * Property, handing the result to a new PropertiesAdapter and then resizing the list from its
 * rows. With no contact, or a contact whose properties are null, the list still gets an adapter,
 * just an empty one.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.view.View;
import android.widget.ListView;

import com.prividor.android.conversation.actionpanel.menu.ActionPanelItem;
import com.prividor.android.conversation.actionpanel.menu.PropertiesAdapter;
import com.prividor.android.conversation.actionpanel.menu.Property;
import com.prividor.android.api.Properties;

import java.util.ArrayList;
import java.util.List;

import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.ServiceContext;
import app.util.ListViewUtils;

/**
 * Lists the contact's properties, one label and value per line, all of them shown. The row's view
 * is the list.
 */
public class ActionPanelPropertiesViewHolder extends ActionPanelViewHolder {

    public ActionPanelPropertiesViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(ActionPanelItem menuItem, ServiceContext serviceContext, ConversationInfo group, Contact contact, int count, boolean changeFavorite) {
        List<Property> properties = new ArrayList<>();
        // Both checks keep the loop off a null contact or a null property list.
        if (contact != null && contact.getProperties() != null) {
            for (Properties property : contact.getProperties()) {
                properties.add(new Property(property.getLabel(), property.getValue()));
            }
        }
        ((ListView) itemView).setAdapter(new PropertiesAdapter(properties));
        // Has to follow setAdapter, because the height is worked out from the rows of the adapter
        // just set.
        ListViewUtils.setListViewHeightBasedOnChildren((ListView) itemView);
    }
}
