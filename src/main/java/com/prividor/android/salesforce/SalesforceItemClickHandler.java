/*
 * Builds the task that runs when a Salesforce item is tapped: it fetches a conversation preview by
 * the item's external id and chooses a screen from the result. With no preview, the item is opened
 * as a contact or in group compose, depending on which the item supports. A preview without a
 * conversation shows JoinGroupDialog, and one with a conversation opens the local record. Opening
 * goes through the fragment when it is a SalesforceRecentFragment; otherwise it goes through
 * viewHolder, which only the three-argument constructor sets.
 */
package com.prividor.android.salesforce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.prividor.android.api.GroupLinkEnvelope;
import com.prividor.android.api.SalesforceObject;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.inbox.InboxTabFragment;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.TaskScheduler;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;

public class SalesforceItemClickHandler {
    private Context context;
    private Fragment fragment;
    /**
     * Fallback target for opening items and conversations when fragment is not a
     * SalesforceRecentFragment.
     */
    private InboxTabFragment.SearchDiscoverAdapter.ViewHolder viewHolder;
    private TaskScheduler.ApiTask<SalesforceObject,
            GroupLinkEnvelope> previewLoader;

    public SalesforceItemClickHandler(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    public SalesforceItemClickHandler(Context context, Fragment fragment,
                                      InboxTabFragment.SearchDiscoverAdapter.ViewHolder viewHolder) {
        this.context = context;
        this.fragment = fragment;
        this.viewHolder = viewHolder;
    }


    /**
     * Creates the task on the first call and returns that same instance on every later call.
     */
    public TaskScheduler.ApiTask<SalesforceObject, GroupLinkEnvelope> getPreviewLoader() {
        if (previewLoader == null) {
            previewLoader = new TaskScheduler.ApiTask<SalesforceObject, GroupLinkEnvelope>() {
                @Override
                protected GroupLinkEnvelope compute(SalesforceObject item) throws ApiException {
                    // The same external id is later handed to JoinGroupDialog as its groupId.
                    return AccountManager.getInstance().getApiClient().fetchConversationPreview(item.getExternalId());
                }

                @Override
                protected void deliverWithError(GroupLinkEnvelope preview, SalesforceObject item, ApiException error) {
                    // error is not checked, so any null preview, whatever caused it, falls back to
                    // composing by item type.
                    if (preview == null) {
                        // Contact support is tested first, so an item supporting both contact and
                        // group compose opens as a contact.
                        if (item.isContactComposeSupported()) {
                            if (fragment != null && fragment instanceof SalesforceRecentFragment) {
                                ((SalesforceRecentFragment) fragment).openContact(item);
                            } else {
                                viewHolder.openSalesforceObject(item);
                            }
                        } else if (item.isGroupComposeSupported()) {
                            // Group compose starts only when there is a fragment; its result
                            // returns to that fragment with request code 0.
                            if (fragment != null) {
                                Intent i = SalesforceGroupComposeActivity.createIntent(context, item);
                                fragment.startActivityForResult(i, 0);
                                ActivityTransitions.enterFromRight((Activity) context);
                            }
                        } else {
                            // If neither compose kind is supported, only a warning is logged and
                            // nothing opens.
                            AppLogger.logWarning("SalesforceFragment", "onListItemClick: Unknown type: %s", item.getType());
                        }
                    } else {
                        // A group link with no conversation shows the join dialog, built from the
                        // link's title and display participants.
                        if (preview.getGroupLink().getConversation() == null) {
                            JoinGroupDialog joinGroupDialog = new JoinGroupDialog(context, preview.getGroupLink().getConversationTitle(),
                                    preview.getGroupLink().getConversationDisplayParticipants(), item.getExternalId());
                            joinGroupDialog.populateDialog();
                        } else {
                            // The conversation's id is looked up in local account data to get the
                            // record that gets opened.
                            long conversationId = preview.getGroupLink().getConversation().getId();
                            ConversationInfo record = AccountManager.getInstance().requireAccountData().getConversationRecordById(conversationId);
                            if (fragment != null && fragment instanceof SalesforceRecentFragment) {
                                ((SalesforceRecentFragment) fragment).openConversation(record);
                            } else {
                                viewHolder.openConversation(record);
                            }
                        }
                    }
                }
            };
        }
        return previewLoader;
    }
}
