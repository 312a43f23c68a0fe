package com.prividor.android.calling;

import android.app.Application;

import app.model.records.ShowExportDialogEvent;
import app.model2.Contact;
import app.model2.ConversationInfo;

/**
 * Base of the screens that act for one contact, the action panels: the calls of BaseCallActivity,
 * the storage permission that an export asks for, and the export itself, which the server sends to
 * the user.
 */
public abstract class BaseCallFragment extends BaseCallActivity {

    public abstract Contact getContact();

    protected Application getMainApplication() {
        return getApp().getApplication();
    }

    protected boolean hasStoragePermission() {
        return getApp().getPermissionManager().hasStorage();
    }

    protected void requestStoragePermission() {
        getApp().getPermissionManager().requestStoragePermissions(this);
    }

    protected boolean hasMessagesToExport() {
        ConversationInfo conversation = getStore().getConversationForTalker(getContact().getId());
        return conversation != null && conversation.getRemoteId() != 0;
    }

    /**
     * The panel answers ShowExportDialogEvent with the export dialog, whose confirmation starts the export.
     */
    protected void showExportDialog() {
        getApp().getEventBus().post(new ShowExportDialogEvent());
    }

    protected void exportContactMessages() {
        exportConversationMessages(getStore().getConversationForTalker(getContact().getId()));
    }

    protected void exportConversationMessages(ConversationInfo conversation) {
        getApp().exportConversation(conversation.getRemoteId());
    }
}
