/*
 * Action panel for a group conversation, built with an ActionPanelAdapter that has no contact.
 * Each resume loads contact properties, reloads the gallery and file lists when GalleryFileManager
 * reports a change, and subscribes to the conversation's service contexts, feeding them into the
 * adapter; onPause unsubscribes that subscription. Event handlers rename the group, add or remove
 * members, copy or share the invitation link, open the gallery, files and invitation screens,
 * export messages and start a group call. A positive click on any dialog not tagged
 * "exportMessages" deletes the conversation. Conversation update results either refresh the mute
 * state or delete and close a conversation the server no longer finds.
 */
package com.prividor.android.conversation.actionpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.conversation.AddMembersActivity;
import com.prividor.android.conversation.ChangeTitleDialogFragment;
import com.prividor.android.conversation.ConversationContextFetcher;
import com.prividor.android.conversation.ConversationFragment;
import com.prividor.android.conversation.GalleryFileManager;
import com.prividor.android.conversation.InvitationLinkActivity;
import com.prividor.android.conversation.actionpanel.menu.ActionPanelAdapter;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.exceptions.PrividorException;

import java.util.List;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model.records.OpenGalleryEvent;
import app.model.records.ContactSelectedEvent;
import app.common.core.events.actions.ConversationUpdateResult;
import app.model.records.RenameGroupEvent;
import app.model.records.ConversationShareableEvent;
import app.model.records.ShowLeaveDialogEvent;
import app.model.records.ReturnToConversationEvent;
import app.model.records.ShareInvitationLinkEvent;
import app.model.records.StartCallEvent;
import app.model.records.RemoveMemberEvent;
import app.model.records.OpenInvitationLinkEvent;
import app.model.records.AddMembersEvent;
import app.model.records.OpenFilesEvent;
import app.model.records.CopyInvitationLinkEvent;
import app.model.records.ExportMessagesEvent;
import app.model.GroupTitleEnteredEvent;
import app.model.InvitationLinkChangeEndedEvent;
import app.model.RefreshConversationEvent;
import app.model.ParticipantRemovalEndedEvent;
import app.model2.ConversationInfo;
import app.model2.ServiceContext;
import app.rx.ApiSubscriber;
import app.core.util.StringUtils;
import app.util.ErrorDialogs;
import app.util.SnackbarUtils;
import app.util.ActivityTransitions;
import app.util.MessageDialogFragment;

import rx.Subscription;
import rx.schedulers.Schedulers;

public class GroupActionPanelFragment extends ActionPanelFragment implements
        MessageDialogFragment.PositiveListener {

    /**
     * Source of the service-context stream observed in onResume; created once in onCreate.
     */
    private ConversationContextFetcher memberManager;
    /**
     * The current service-context subscription; replaced on each resume and unsubscribed on pause.
     */
    private Subscription subscription;

    public static GroupActionPanelFragment newInstance(long conversationId) {
        Bundle args = new Bundle();
        args.putLong("conversationId", conversationId);
        GroupActionPanelFragment fragment = new GroupActionPanelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dialogs tagged "exportMessages" go to the base class. Every other positive click, including
     * the leave dialog shown under MessageDialogFragment.TAG, deletes the conversation through
     * appController and closes it.
     */
    @Override
    public void onPositiveClick(DialogFragment dialog) {
        if ("exportMessages".equals(dialog.getTag())) {
            super.onPositiveClick(dialog);
        } else {
            appController.deleteConversation(conversation);
            ConversationFragment.closeConversation(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Group panels pass 1 as the mute-menu value, no contact, and false for the
        // notification-bot flag.
        adapter = new ActionPanelAdapter(1, conversation, null, false);
        memberManager = new ConversationContextFetcher();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * A success only refreshes the mute state. On an error the not-found removal is tried first;
     * if it did not remove the conversation, the state is refreshed and the error is shown in a
     * dialog.
     */
    public void onEventMainThread(ConversationUpdateResult event) {
        if (event.getError() == null) {
            refreshMuteState();
            return;
        }
        // If the conversation has been removed, the error here is likely to be a not found error. So, remove
        // conversation instead of setting state when this is the case.
        if (removeConversationOnError(event.getError())) return;

        refreshMuteState();
        ErrorDialogs.handleError(getActivity(), event.getError());
    }


    @Override
    public void onResume() {
        super.onResume();
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        if (activity != null) {
            activity.setToolbarTitle(getString(R.string.action_panel_group_action_bar_title));
        }

        adapter.loadContactProperties();
        // the Gallery and Files rows open the lists that GalleryFileManager holds: load this group's, as a person's panel does
        if (GalleryFileManager.getInstance().isConversationChanged(conversation.getRemoteId())) {
            // Loaded on the IO scheduler with a plain ApiSubscriber: the results stay in
            // GalleryFileManager and the panel is not refreshed here, unlike the person panel.
            GalleryFileManager.getInstance().loadGallery(conversation.getRemoteId()).subscribeOn(Schedulers.io()).subscribe(new ApiSubscriber<>());
            GalleryFileManager.getInstance().loadFiles(conversation.getRemoteId()).subscribeOn(Schedulers.io()).subscribe(new ApiSubscriber<>());
        }
        // No scheduler is set, so emissions arrive on whichever thread observeContexts emits on.
        subscription = memberManager.observeContexts(conversation.getRemoteId())
                .subscribe(new ApiSubscriber<List<ServiceContext>>() {
                    @Override
                    public void onNext(List<ServiceContext> serviceContexts) {
                        // Contexts go to the adapter in order, but the first one with an empty
                        // provider display name ends the whole onNext. Example: names "A", "", "B"
                        // set only "A" on the adapter.
                        if (serviceContexts != null && serviceContexts.size() > 0) {
                            for (ServiceContext context : serviceContexts) {
                                if (StringUtils.isEmpty(context.getProviderDisplayName())){
                                    return;
                                }
                                adapter.setContactInfo(context);
                            }
                        }
                    }
                });
    }

    /**
     * Code 20 (the invitation link screen) refreshes the mute state whatever the result. Code 31
     * (gallery and files) closes the panel with the child's result only on RESULT_OK. Only other
     * codes reach super, so 20 and 31 never do.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20) {
            refreshMuteState();
        } else if (requestCode == 31) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity()
                        .setResult(resultCode, data);
                getActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onEvent(GroupTitleEnteredEvent event) {
        // event.getTitle() must be non-null because equals is called on it; an unchanged title
        // sends no update.
        if (!event.getTitle().equals(conversation.getTitle())) {
            appController.updateConversationTitle(conversation, event.getTitle());
        }
    }

    public void onEvent(RenameGroupEvent event) {
        ChangeTitleDialogFragment.newInstance(conversation.getTitle()).show(
                getChildFragmentManager(), ChangeTitleDialogFragment.TAG);
    }

    public void onEvent(ShowLeaveDialogEvent event) {
        // Shown under MessageDialogFragment.TAG; its positive button is answered by
        // onPositiveClick.
        MessageDialogFragment.AlertDialogBuilder builder = new MessageDialogFragment.AlertDialogBuilder(getContext());
        builder.setTitle(R.string.conversation_leaveDialog_title);
        builder.setMessage(R.string.conversation_leaveDialog_message);
        builder.setNegativeButton(R.string.conversation_leaveDialog_stay);
        builder.setPositiveButton(R.string.conversation_leaveDialog_leave);

        builder.setCanceledOnTouchOutside(true);
        builder.create().show(getChildFragmentManager(), MessageDialogFragment.TAG);
    }


    public void onEvent(AddMembersEvent event) {
        // Request code 2 has no branch in onActivityResult, so its result goes to super.
        startActivityForResult(AddMembersActivity.newIntent(getActivity(),
                conversation.getLocalId()), 2);
        ActivityTransitions.enterFromRight(getActivity());
    }

    public void onEvent(CopyInvitationLinkEvent event) {
        // The clip text is the group's display name and share URL on two lines; afterwards the
        // rows are redrawn.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Acme Group Link", conversation.getDisplayName() + "\n" + conversation.getShareUrl());
        clipboard.setPrimaryClip(clip);
        adapter.notifyDataSetChanged();
        // No snackbar while the app is in the background, or when getView() returns null.
        if(!AccountManager.isAppBackground()) {
            View rootView = getView();
            if (rootView != null) {
                SnackbarUtils.showSnackbar(rootView, R.string.invitation_link_link_copied);
            }
        }
    }


    /**
     * Request code 20 makes onActivityResult refresh the mute state when this screen returns,
     * whatever its result.
     */
    public void onEvent(OpenInvitationLinkEvent event) {
        startActivityForResult(InvitationLinkActivity.createIntent(getActivity(),
                conversation.getLocalId()), 20);
        ActivityTransitions.enterFromRight(getActivity());
    }

    public void onEvent(OpenGalleryEvent event) {
        Intent intent = ConversationGalleryActivity.newIntent(getActivity(),conversation.getRemoteId());
        startActivityForResult(intent, 31);
    }

    public void onEvent(OpenFilesEvent event) {
        Intent intent = ConversationFilesActivity.newIntent(getActivity(),conversation.getRemoteId());
        startActivityForResult(intent, 31);
    }

    public void onEventMainThread(ConversationShareableEvent event) {
            // Sets result code 36 on the host activity without finishing it, so the value is only
            // delivered when the activity later closes.
            getActivity()
                    .setResult(36);
    }

    /**
     * The refresh, link-change and member-removal events all end in refreshMuteState on the main
     * thread.
     */
    public void onEventMainThread(RefreshConversationEvent event) {
        refreshMuteState();
    }

    public void onEventMainThread(InvitationLinkChangeEndedEvent event) {
        refreshMuteState();
    }

    public void onEventMainThread(ParticipantRemovalEndedEvent event) {
        refreshMuteState();
    }

    /**
     * Logs the share action, then offers the same name-and-URL text as the copy handler, through a
     * system chooser, to any app that accepts plain text.
     */
    public void onEvent(ShareInvitationLinkEvent event) {
        AppLogger.logResourceTrace(R.string.event_invitation_link_category,
                R.string.event_action_clicked, R.string.event_conversation_invitationLink_shared);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, conversation.getDisplayName() + "\n" + conversation.getShareUrl());
        shareIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.invitation_link_share_chooser_title));
        startActivity(shareIntent);
    }


    /**
     * A remote id of 0 means the conversation was never created on the server. Then only an
     * informational dialog is shown and nobody is removed. Either way, dismissing the dialog calls
     * adapter.notifyDataSetChanged().
     */
    private void showRemoveMemberDialog(final long memberId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (conversation != null && conversation.getRemoteId() == 0) {
            // A conversation without a remote id was never created on the server.
            builder.setTitle(R.string.conversation_members_removeFromFailedConversation_title)
                    .setMessage(R.string.conversation_members_removeFromFailedConversation_message)
                    .setNeutralButton(R.string.ok, null);

        } else {
            builder.setTitle(R.string.conversation_members_menu_removeUser)
                    .setMessage(R.string.conversation_members_removeDialog_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.conversation_members_removeDialog_remove, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            getApp().removeTalker(conversation.getLocalId(), memberId);
                        }
                    });
        }
        AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /**
     * Returns true only when the error is a not-found ApiException and the conversation was
     * deleted from the store. The store deletion happens even when the fragment is detached; the
     * notification and close run only while an activity is present.
     */
    private boolean removeConversationOnError(PrividorException e) {
        // Errors for a conversation that was never created on the server are left to the caller.
        ConversationInfo conversationRecord = conversationStore.getConversationRecordById(conversation
                .getLocalId());
        if (conversationRecord != null && conversationRecord.getRemoteId() == 0)
            return false;

        if (e instanceof ApiException && ((ApiException) e).isNotFound()) {
            conversationStore.deleteConversation(conversation.getLocalId());
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ConversationFragment.notifyConversationRemoved(activity, conversation);
                ConversationFragment.closeConversation(getActivity());
            }
            return true;
        }
        return false;
    }

    public void onEvent(ContactSelectedEvent event) {
        // Opens the selected member's own contact panel under this conversation. Request code 8
        // falls through to super in onActivityResult.
        FragmentActivity activity = getActivity();
        Intent intent = ActionPanelActivity.createContactIntent(activity, conversation.getLocalId(), event.getContact().getId());
        startActivityForResult(intent, 8);
        ActivityTransitions.enterFromRight(activity);
    }

    public void onEvent(ReturnToConversationEvent event) {
        // Unlike the person panel, this just goes back rather than starting a new conversation
        // screen.
        getActivity().onBackPressed();
    }

    public void onEvent(ExportMessagesEvent event) {
        // Without storage permission the event is dropped.
        if (hasStoragePermission()) {
            exportConversationMessages(conversation);
        }
    }

    /** The call button starts the group's call, unless another call is going. */
    public void onEvent(StartCallEvent event) {
        startGroupCall(conversation);
    }

    public void onEvent(RemoveMemberEvent event) {
        showRemoveMemberDialog(event.getContact().getId());
    }
}
