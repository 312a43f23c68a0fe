/*
 * Lists the kinds of action panel rows, each carrying three resource ids: a plural string, a text
 * string and an icon. A zero id marks a resource the constant does not have.
 */
package com.prividor.android.conversation.actionpanel.menu;

import com.prividor.android.R;

/**
 * fromOrdinal relies on declaration order, so reordering or inserting constants changes which
 * constant a stored number maps back to.
 */
public enum ActionPanelItem {
    /**
     * Constants without arguments, like this one, get 0 for all three ids through the no-argument
     * constructor.
     */
    HEADER,
    NOTIFICATIONS(0, R.string.action_panel_menu_notifications, R.drawable.ic_notifications_dark_gray_24dp),
    SEARCH_MESSAGES(0, R.string.search_messages_query_hint, R.drawable.ic_search_very_dark_gray_24dp),
    EXPORT_CONVERSATION(0, R.string.action_panel_menu_export),
    GALLERY(0, R.string.photos_and_videos_gallery_title, R.drawable.ic_photo_camera_very_dark_gray_24dp),
    FILES(0, R.string.files_gallery_title, R.drawable.ic_file_dark_gray_24dp),
    VOICE_CALL(0, R.string.action_panel_menu_voice_call, R.drawable.ic_call_dark_gray_24dp),
    VIDEO_CALL(0, R.string.action_panel_menu_video_call, R.drawable.ic_videocam_dark_gray_24dp),
    FAVORITE(0, R.string.action_panel_menu_favorite, R.drawable.ic_star_dark_gray_24dp),
    CREATE_GROUP(0, R.string.action_panel_menu_create_group),
    INVITATION_LINK(0, R.string.action_panel_menu_invitation_link_title_enabled, R.drawable.ic_link_dark_gray_24dp),
    ADD_MEMBER(0, R.string.action_panel_menu_add_member, R.drawable.ic_add_dark_gray_24dp),
    MEMBER,
    LEAVE(0, R.string.action_panel_menu_leave),
    SEND_MESSAGE(0, R.string.action_panel_menu_send_message, R.drawable.ic_mode_edit_dark_gray_24dp),
    REMOVE_MEMBER(0, R.string.action_panel_menu_remove),
    CONVERSATION_CONTEXT,
    GAP,
    /**
     * Both gap rows share one plural resource and have neither text nor icon.
     */
    MEMBERS_GAP(R.plurals.action_panel_menu_gap_members, 0),
    ONE_TO_ONE_GAP(R.plurals.action_panel_menu_gap_members, 0),
    PROPERTIES,
    ACTIONS;

    /**
     * Resource id for the menu item icons.
     */
    private final int iconResId;
    /**
     * Plural resource id for the menu items.
     */
    private final int pluralResId;
    /**
     * Resource id for the menu item text.
     */
    private final int textResId;

    ActionPanelItem() {
        this(0, 0);
    }

    /**
     * Two-argument constants such as LEAVE get an icon id of 0.
     */
    ActionPanelItem(int pluralResId, int textResId) {
        this(pluralResId, textResId, 0);
    }

    ActionPanelItem(int pluralResId, int textResId, int iconResId) {
        this.pluralResId = pluralResId;
        this.textResId = textResId;
        this.iconResId = iconResId;
    }

    /**
     * Scans values() for a matching ordinal; there are 22 constants, so 0 gives HEADER, 14 gives
     * SEND_MESSAGE and 21 gives ACTIONS.
     */
    public static ActionPanelItem fromOrdinal(int position) {
        ActionPanelItem[] values = ActionPanelItem.values();
        for (ActionPanelItem item : values) {
            if (item.ordinal() == position) {
                return item;
            }
        }
        // Any position below 0 or above 21 lands here, so callers must handle null.
        return null;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getPluralResId() {
        return pluralResId;
    }

    public int getTextResId() {
        return textResId;
    }
}
