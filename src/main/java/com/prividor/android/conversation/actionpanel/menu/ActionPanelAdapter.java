/*
 * Builds the rows of an action panel for a contact or a conversation and maps each row to a view
 * holder. refresh() picks a layout from the panel type, the contact's properties, conversationData
 * and contactInfo, then turns it into a flat ActionPanelItem list through collectItems.
 * collectItems also repeats the MEMBER placeholder once per loaded member, and refresh() records
 * where those member rows start. Members come from the propertiesCache task, which
 * loadContactProperties() hands to the account dispatcher; its delivery stores them and calls
 * refresh(). Until the first refresh both lists are empty, so the panel shows no rows.
 */
package com.prividor.android.conversation.actionpanel.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.R;
import com.prividor.android.api.Properties;
import com.prividor.android.contacts.ContactNameField;
import com.prividor.android.conversation.actionpanel.adapters.viewholders.ActionPanelActionsViewHolder;
import com.prividor.android.conversation.actionpanel.adapters.viewholders.ActionPanelContactViewHolder;
import com.prividor.android.conversation.actionpanel.adapters.viewholders.ActionPanelContextViewHolder;
import com.prividor.android.conversation.actionpanel.adapters.viewholders.ActionPanelGapViewHolder;
import com.prividor.android.conversation.actionpanel.adapters.viewholders.ActionPanelHeaderViewHolder;
import com.prividor.android.conversation.actionpanel.adapters.viewholders.ActionPanelItemViewHolder;
import com.prividor.android.conversation.actionpanel.adapters.viewholders.ActionPanelPropertiesViewHolder;
import com.prividor.android.conversation.actionpanel.adapters.viewholders.ActionPanelViewHolder;

import app.cache.query.ConversationStore;
import app.core.util.Lists;
import app.core.util.Preconditions;
import app.core.AccountManager;
import app.core.TaskScheduler.DebouncedTask;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.ServiceContext;

import java.util.ArrayList;
import java.util.List;

public class ActionPanelAdapter extends RecyclerView.Adapter<ActionPanelViewHolder> {
    /**
     * Key for the member query and for each member row's holder. It is read from the account data
     * once, at construction.
     */
    private final ContactNameField currentContact;
    /**
     * Selects the layout in buildItems(). 0 gives the personal layout, and 2 gives it too once
     * conversationData is set, otherwise the contact layout. Any other value gives a group layout,
     * and only 1 makes onBindViewHolder pass each member row its member.
     */
    private final int panelType;
    private final Contact contact;
    private final ConversationStore dataManager;
    private ServiceContext contactInfo;
    private List<ActionPanelItem> items;
    private List<Contact> members;
    /**
     * May be null for a contact panel. It is set again through setConversationData.
     */
    private ConversationInfo conversationData;
    private int memberPosition; // the first position of the members region
    private boolean editable = false;

    /**
     * process() queries candidates by conversationData's local id and the given key. deliver()
     * replaces members and refreshes, which re-expands the MEMBER rows. conversationData must be
     * non-null when process() runs, and loadContactProperties() checks this before scheduling.
     */
    private DebouncedTask<ContactNameField, List<Contact>> propertiesCache =
            new DebouncedTask<ContactNameField, List<Contact>>() {
                @Override
                public List<Contact> process(final ContactNameField key) {
                    return dataManager.getConversationCandidates(conversationData.getLocalId(), key).readAll();
                }

                @Override
                public void deliver(final List<Contact> value, final ContactNameField key) {
                    // members must be replaced before refresh(), because collectItems sizes the
                    // member region from members.size().
                    members = value;
                    refresh();
                }
            };

    public ActionPanelAdapter(int panelType, ConversationInfo conversationData, Contact contact, boolean editable) {
        this.panelType = panelType;
        this.conversationData = conversationData;
        this.contact = contact;
        this.items = Lists.newList();
        this.members = Lists.newList();
        // The store and the contacts key are final fields read once here, so later account changes
        // don't reach this adapter.
        dataManager = AccountManager.getInstance().requireAccountData();
        currentContact = dataManager.getContactsSource();
        this.editable = editable;
    }

    /**
     * Maps a position to a member by its offset from memberPosition. Rows before the region, or
     * past the last member, give null. Example: with memberPosition 9 and three members, position
     * 10 gives members.get(1) and position 12 gives null.
     */
    private Contact getMemberAt(int position) {
        if (position >= memberPosition) {
            int memberIdx = position - memberPosition;
            return memberIdx < members.size() ? members.get(memberIdx) : null;
        }
        return null;
    }

    /**
     * Contact layout when there is no conversation. Without properties, another person's contact
     * gets header, actions and favorite rows, and the own contact gets none. With properties the
     * choice passes to buildPropertyItems().
     */
    private List<ActionPanelItem> buildBaseItems() {
        ActionPanelItem[] items = null;
        if(contact.getProperties() == null || contact.getProperties().size() <= 0) {
            if(dataManager.getOwnContactId() != contact.getId()) {
                items = new ActionPanelItem[] {
                        ActionPanelItem.HEADER,
                        ActionPanelItem.ACTIONS,
                        ActionPanelItem.GAP,
                        ActionPanelItem.FAVORITE,
                        ActionPanelItem.GAP
                };
            } else {
                // The own contact without properties has nothing to list, so the panel stays
                // empty.
                items = new ActionPanelItem[] {};
            }

            return collectItems(items);

        } else {
            return buildPropertyItems();
        }
    }

    /**
     * PROPERTIES follows the header section. The own contact gets only header, properties and a
     * closing gap.
     */
    private List<ActionPanelItem> buildPropertyItems() {
        ActionPanelItem[] items = null;
        if(dataManager.getOwnContactId() != contact.getId()) {
            items = new ActionPanelItem[] {
                    ActionPanelItem.HEADER,
                    ActionPanelItem.ACTIONS,
                    ActionPanelItem.PROPERTIES,
                    ActionPanelItem.GAP,
                    ActionPanelItem.FAVORITE,
                    ActionPanelItem.GAP
            };
        } else {
            items = new ActionPanelItem[] {
                    ActionPanelItem.HEADER,
                    ActionPanelItem.PROPERTIES,
                    ActionPanelItem.GAP
            };
        }

        return collectItems(items);
    }

    /**
     * The layout depends on panelType, conversationData and contactInfo, so it must be rebuilt
     * after any of them changes. setContactInfo and updateProperties call refresh() directly, and
     * setConversationData reaches it through the member load's delivery.
     */
    private List<ActionPanelItem> buildItems() {
        if (panelType == 0 || (panelType == 2 && conversationData != null)) {
            return buildPersonalItems();
        } else if(panelType == 2) {
            return buildBaseItems();
        } else {
            if (contactInfo != null) {
                return buildGroupItemsWithContext();
            } else {
                return buildGroupItems();
            }
        }
    }

    /**
     * Group layout without service context. An editable conversation adds the invitation link,
     * add-member and leave rows. MEMBER is a placeholder that collectItems repeats once per
     * member.
     */
    private List<ActionPanelItem> buildGroupItems() {
        ActionPanelItem[] items;
        if (canExpand()) {
            items = new ActionPanelItem[]{
                    ActionPanelItem.HEADER,
                    ActionPanelItem.ACTIONS,
                    ActionPanelItem.GAP,
                    ActionPanelItem.NOTIFICATIONS,
                    ActionPanelItem.SEARCH_MESSAGES,
                    ActionPanelItem.INVITATION_LINK,
                    ActionPanelItem.GAP,
                    ActionPanelItem.GALLERY,
                    ActionPanelItem.FILES,
                    ActionPanelItem.MEMBERS_GAP,
                    ActionPanelItem.ADD_MEMBER,
                    ActionPanelItem.MEMBER,
                    ActionPanelItem.GAP,
                    ActionPanelItem.EXPORT_CONVERSATION,
                    ActionPanelItem.GAP,
                    ActionPanelItem.LEAVE,
                    ActionPanelItem.GAP,
            };
        } else {
            items = new ActionPanelItem[]{
                    ActionPanelItem.HEADER,
                    ActionPanelItem.ACTIONS,
                    ActionPanelItem.GAP,
                    ActionPanelItem.NOTIFICATIONS,
                    ActionPanelItem.SEARCH_MESSAGES,
                    ActionPanelItem.GAP,
                    ActionPanelItem.GALLERY,
                    ActionPanelItem.FILES,
                    ActionPanelItem.MEMBERS_GAP,
                    ActionPanelItem.MEMBER,
                    ActionPanelItem.GAP,
                    ActionPanelItem.EXPORT_CONVERSATION,
                    ActionPanelItem.GAP
            };
        }
        return collectItems(items);
    }

    /**
     * Like buildGroupItems but with no ACTIONS row and with a CONVERSATION_CONTEXT row after
     * FILES. It is used while contactInfo is set.
     */
    private List<ActionPanelItem> buildGroupItemsWithContext() {
        ActionPanelItem[] items;
        if (canExpand()) {
            items = new ActionPanelItem[]{
                    ActionPanelItem.HEADER,
                    ActionPanelItem.NOTIFICATIONS,
                    ActionPanelItem.SEARCH_MESSAGES,
                    ActionPanelItem.INVITATION_LINK,
                    ActionPanelItem.GAP,
                    ActionPanelItem.GALLERY,
                    ActionPanelItem.FILES,
                    ActionPanelItem.CONVERSATION_CONTEXT,
                    ActionPanelItem.MEMBERS_GAP,
                    ActionPanelItem.ADD_MEMBER,
                    ActionPanelItem.MEMBER,
                    ActionPanelItem.GAP,
                    ActionPanelItem.EXPORT_CONVERSATION,
                    ActionPanelItem.GAP,
                    ActionPanelItem.LEAVE,
                    ActionPanelItem.GAP,
            };
        } else {
            items = new ActionPanelItem[]{
                    ActionPanelItem.HEADER,
                    ActionPanelItem.NOTIFICATIONS,
                    ActionPanelItem.SEARCH_MESSAGES,
                    ActionPanelItem.GAP,
                    ActionPanelItem.GALLERY,
                    ActionPanelItem.FILES,
                    ActionPanelItem.CONVERSATION_CONTEXT,
                    ActionPanelItem.MEMBERS_GAP,
                    ActionPanelItem.MEMBER,
                    ActionPanelItem.GAP,
                    ActionPanelItem.EXPORT_CONVERSATION,
                    ActionPanelItem.GAP
            };
        }
        return collectItems(items);
    }

    /**
     * True only when a conversation is present and editable. It also sets the MEMBERS_GAP caption.
     */
    private boolean canExpand() {
        return conversationData != null && conversationData.isEditable();
    }

    /**
     * Personal layout. PROPERTIES follows ACTIONS only when the contact has properties, and
     * ONE_TO_ONE_GAP separates the contact rows from the conversation rows.
     */
    private List<ActionPanelItem> buildPersonalItems() {
        ActionPanelItem[] items = null;
        if(contact.getProperties() == null || contact.getProperties().size() == 0) {
            items = new ActionPanelItem[]{
                    ActionPanelItem.HEADER,
                    ActionPanelItem.ACTIONS,
                    ActionPanelItem.GAP,
                    ActionPanelItem.FAVORITE,
                    ActionPanelItem.ONE_TO_ONE_GAP,
                    ActionPanelItem.NOTIFICATIONS,
                    ActionPanelItem.SEARCH_MESSAGES,
                    ActionPanelItem.GAP,
                    ActionPanelItem.GALLERY,
                    ActionPanelItem.FILES,
                    ActionPanelItem.GAP,
                    ActionPanelItem.EXPORT_CONVERSATION,
                    ActionPanelItem.GAP
            };
        } else {
            items = new ActionPanelItem[]{
                    ActionPanelItem.HEADER,
                    ActionPanelItem.ACTIONS,
                    ActionPanelItem.PROPERTIES,
                    ActionPanelItem.GAP,
                    ActionPanelItem.FAVORITE,
                    ActionPanelItem.ONE_TO_ONE_GAP,
                    ActionPanelItem.NOTIFICATIONS,
                    ActionPanelItem.SEARCH_MESSAGES,
                    ActionPanelItem.GAP,
                    ActionPanelItem.GALLERY,
                    ActionPanelItem.FILES,
                    ActionPanelItem.GAP,
                    ActionPanelItem.EXPORT_CONVERSATION,
                    ActionPanelItem.GAP
            };
        }
        return collectItems(items);
    }

    /**
     * Sets this.memberPosition to index of the first member position in this.items list.
     */
    private void updateMemberPosition() {
        // The items are rebuilt here so that the offset found below always indexes the same list.
        items = buildItems();
        // -1 marks a list with no member rows, as when no members have been delivered yet.
        if (!items.contains(ActionPanelItem.MEMBER)) {
            this.memberPosition = -1;
            return;
        }
        // Example: a non-editable group with no context and three members, outside a high-security
        // domain, builds 15 rows with MEMBERS_GAP at 8, so this loop stops at 9.
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i) == ActionPanelItem.MEMBER) {
                this.memberPosition = i;
                break;
            }
        }
    }

    public void refresh() {
        updateMemberPosition();
        // The whole data set is reported as changed, because rows may be added, removed or
        // shifted.
        notifyDataSetChanged();
    }

    public void loadContactProperties() {
        // a person's panel without a conversation has no members to load
        if (conversationData == null) return;
        // The task is keyed by currentContact. Its delivery, not this call, updates the rows.
        AccountManager.getInstance().getDispatcher().execute(this.propertiesCache, currentContact);
    }

    /**
     * Export is dropped in a high-security domain, and the invitation link is dropped when the
     * conversation is not shareable. MEMBER becomes one row per entry in members, so zero members
     * yields no member rows. Every other item is copied in order, repeats included.
     */
    protected List<ActionPanelItem> collectItems(ActionPanelItem... items) {
        List<ActionPanelItem> list = new ArrayList<>();
        for (ActionPanelItem item : items) {
            if (item == ActionPanelItem.EXPORT_CONVERSATION && dataManager.isHighSecurityDomain()) {
                continue;
            }

            //hide Invitation Link if not shareable
            if(item == ActionPanelItem.INVITATION_LINK && !conversationData.isShareable()) {
                continue;
            }

            if (item != ActionPanelItem.MEMBER) {
                list.add(item);
            } else {
                for (int i = 0; i < members.size(); i++) {
                    list.add(ActionPanelItem.MEMBER);
                }
            }
        }

        return list;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they name a slot rather than a row's content.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // View types are enum ordinals, decoded again in onCreateViewHolder, so all member rows
        // share one type.
        return items.get(position).ordinal();
    }

    @Override
    public ActionPanelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rejects a view type that matches no ActionPanelItem ordinal.
        ActionPanelItem menuItem = ActionPanelItem.fromOrdinal(viewType);
        Preconditions.checkNotNull(menuItem);
        Context context = parent.getContext();
        switch (menuItem) {
            case HEADER:
                return new ActionPanelHeaderViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.action_panel_header, parent, false),
                        panelType);

            case ACTIONS:
                return new ActionPanelActionsViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.action_panel_conversation_actions, parent, false),
                        panelType, editable);

            case PROPERTIES:
                return new ActionPanelPropertiesViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.list_action_panel_properties, parent, false));

            case GAP:
                return new ActionPanelGapViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.list_item_action_panel_gap, parent, false),
                        panelType);

            // Both captioned gaps reuse the gap layout and have their own view types, so the
            // caption is set once when the holder is created. For MEMBERS_GAP the caption reflects
            // canExpand() at that moment.
            case MEMBERS_GAP:
                View baseTab = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_action_panel_gap, parent, false);
                TextView membersGapView = baseTab.findViewById(R.id.list_item_action_panel_gap_text_bottom);
                if (canExpand()) {
                    membersGapView.setText(R.string.action_panel_menu_gap_tap_for_more);
                } else {
                    membersGapView.setText(R.string.action_panel_menu_gap_restricted_group);
                }
                return new ActionPanelGapViewHolder(baseTab, panelType);

            case ONE_TO_ONE_GAP:
                View oneToOne = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_action_panel_gap, parent, false);
                TextView oneToOneGap = oneToOne.findViewById(R.id.list_item_action_panel_gap_text_bottom);
                oneToOneGap.setText(R.string.action_panel_one_to_one_gap_text);
                return new ActionPanelGapViewHolder(oneToOne, panelType);

            case MEMBER:
                return new ActionPanelContactViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.list_item_action_panel_contact, parent, false),
                        currentContact);

            case CONVERSATION_CONTEXT:
                return new ActionPanelContextViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.list_item_action_panel_context, parent, false),
                        context);

            // Each remaining item, such as NOTIFICATIONS, FILES or LEAVE, uses the generic row
            // holder.
            default:
                return new ActionPanelItemViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.list_item_action_panel, parent, false),
                        panelType,
                        context);
        }
    }

    @Override
    public void onBindViewHolder(ActionPanelViewHolder holder, int position) {
        ActionPanelItem item = items.get(position);
        // A divider is drawn only between two consecutive rows that both have an icon, so row 0
        // never gets one.
        boolean showDivider = position > 0 && item.getIconResId() > 0
                && items.get(position -1).getIconResId() > 0;

        // In a group panel each member row gets its member and every other row gets null. In all
        // other panel types every row gets the panel's contact.
        Contact contact = panelType == 1
                    ? getMemberAt(position)
                    : this.contact;

        holder.bind(item, contactInfo, conversationData, contact, members.size(), showDivider);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null conversation skips the member load, so the rows are not rebuilt from this call.
     */
    public void setConversationData(ConversationInfo conversationData) {
        this.conversationData = conversationData;
        loadContactProperties();
    }

    /**
     * Changes the contact object in place, then lets refresh() switch between the layouts with and
     * without PROPERTIES.
     */
    public void updateProperties(List<Properties> properties, boolean isMuted) {
        contact.setProperties(properties);
        contact.setMuted(isMuted);
        refresh();
    }

    /**
     * A non-null context moves group panels to the context layout, and null moves them back.
     */
    public void setContactInfo(ServiceContext contactInfo) {
        this.contactInfo = contactInfo;
        refresh();
    }
}
