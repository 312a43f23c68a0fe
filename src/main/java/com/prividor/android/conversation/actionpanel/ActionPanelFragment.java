/*
 * Gives a conversation action panel its shared behaviour. It loads a ConversationInfo on creation,
 * listens on the account event bus only between onResume and onPause, and reacts to events by
 * showing mute, unmute or export dialogs, opening message search or closing the conversation. A
 * mute change goes through AccountManager and is followed by refreshMuteState, which reloads the
 * record through a DebouncedTask and passes the fresh record to the adapter. The RecyclerView is
 * bound in onCreateView and released in onDestroyView.
 */
package com.prividor.android.conversation.actionpanel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.calling.BaseCallFragment;
import com.prividor.android.conversation.ConversationFragment;
import com.prividor.android.conversation.ConversationSearchActivity;
import com.prividor.android.conversation.actionpanel.menu.ActionPanelAdapter;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model.ConversationExportedEvent;
import app.model.ConversationDeletedEvent;
import app.model.records.ConversationShareableEvent;
import app.model.records.ShowMuteMenuEvent;
import app.model.records.SearchMessagesEvent;
import app.model.records.ShowExportDialogEvent;
import app.cache.query.ConversationStore;
import app.core.TaskScheduler.DebouncedTask;
import app.util.MessageDialogFragment;
import app.util.Toaster;

/**
 * Base for the action panels. It loads the conversation named by the "conversationId" argument and
 * handles mute, export, search and close events from the event bus. adapter is never assigned
 * here. A subclass must set it before onCreateView(...) gives it to the RecyclerView, because onResume() calls
 * refresh() on it.
 */
public abstract class ActionPanelFragment extends BaseCallFragment
        implements MessageDialogFragment.PositiveListener {
    /**
     * Set by ButterKnife.bind in onCreateView and released in onDestroyView; a second unbind
     * throws.
     */
    private Unbinder unbinder;

    //Services
    protected AccountManager appController;
    /**
     * Taken from requireAccountData in onCreate and used both for the first load and for every
     * reload.
     */
    protected ConversationStore conversationStore;

    //Data
    protected ActionPanelAdapter adapter;
    @BindView(R.id.recycler_view) RecyclerView _recyclerView;
    /**
     * Starts as the record for the "conversationId" argument and is replaced by each delivered
     * reload. A reload that finds nothing leaves it null.
     */
    protected ConversationInfo conversation;
    /**
     * Shareable flag captured just before a reload, so deliver can tell that the conversation has
     * just become shareable.
     */
    protected boolean shareable;

    // Reloads the conversation in the background and updates the panel with the result
    private DebouncedTask<Long, ConversationInfo> conversationListener =
            new DebouncedTask<Long, ConversationInfo>() {
                @Override
                public ConversationInfo process(Long request) {
                    // Reads the id from the request.
                    // refreshMuteState schedules the conversation's local id as the request.
                    return conversationStore.getConversationRecordById(request);
                }

                @Override
                public void deliver(ConversationInfo result, Long request) {
                    // Assigned before the null check so that a missing record also clears the
                    // field.
                    conversation = result;

                    // No record exists for the local id, so a null result goes to
                    // ConversationFragment and the conversation closes without touching the
                    // adapter.
                    if (result == null) {
                        ConversationFragment.setConversationResult(getActivity(), null);
                        ConversationFragment.closeConversation(getActivity());
                        return;
                    }

                    // Posts ConversationShareableEvent only when the conversation changes from not shareable to
                    // shareable. The old value is the one captured in refreshMuteState before
                    // scheduling.
                    if (!shareable && result.isShareable()) {
                        getApp().getEventBus().post(new ConversationShareableEvent());
                    }

                    // Reached only with a non-null record.
                    adapter.setConversationData(conversation);
                }
            };

    /**
     * Panels at this level expose no contact.
     */
    @Override
    public Contact getContact() {
        return null;
    }

    private void showMuteMenu() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.conversation_mute_menu_title)
                .setItems(R.array.conversation_mute_menu_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped row index goes straight to onMuteOptionSelected, which treats
                        // it as a MuteDuration ordinal. The order of
                        // conversation_mute_menu_options must therefore match the enum order.
                        onMuteOptionSelected(which);
                    }
                }).create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void showUnmuteMenu() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.conversation_mute_menu_title)
                .setItems(R.array.conversation_unmute_menu_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row index is ignored, so any row of the unmute list unmutes.
                        unmuteConversation();
                    }
                }).create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void unmuteConversation() {
        appController.unmuteConversation(conversation);
        refreshMuteState();
    }

    /**
     * Does nothing before a conversation is loaded. Otherwise it snapshots the shareable flag and
     * schedules a reload keyed by the local id; the result arrives later in
     * conversationListener.deliver.
     */
    protected void refreshMuteState() {
        if (conversation == null) {
            return;
        }

        this.shareable = conversation.isShareable();
        getApp().getDispatcher().execute(conversationListener, conversation.getLocalId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store has to be fetched before the lookup below. A missing argument looks up id 0.
        appController = AccountManager.getInstance();
        conversationStore = appController.requireAccountData();
        conversation = conversationStore.getConversationRecordById(getArguments().getLong("conversationId", 0));
    }

    void onMuteOptionSelected(int resultId) {
        // Maps the row index to an enum constant by ordinal, so row 0 gives
        // MuteDuration.values()[0]. An index past the last constant throws
        // ArrayIndexOutOfBoundsException.
        AccountManager.MuteDuration selected = AccountManager.MuteDuration.values()[resultId];
        appController.muteConversation(conversation, selected);
        refreshMuteState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        // Paired with the register call in onResume, so events reach this fragment only while it
        // is resumed.
        appController.getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        appController.getEventBus().register(this);
        // Reloads the adapter's rows on every resume.
        adapter.refresh();
    }

    public void onEvent(ShowExportDialogEvent event) {
        MessageDialogFragment.AlertDialogBuilder builder =
                new MessageDialogFragment.AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.conversation_exportDialog_title);
        // The message shows the address of the store's current contact.
        builder.setMessage(R.string.conversation_exportDialog_message, conversationStore.getCurrentContact().getAddress());
        builder.setNegativeButton(R.string.cancel);
        builder.setPositiveButton(R.string.conversation_exportDialog_export);
        builder.setCancelable(true);

        MessageDialogFragment dialog = builder.build();
        // The export button reaches onPositiveClick through the PositiveListener that this
        // fragment implements.
        dialog.show(getChildFragmentManager(), "exportMessages");
    }

    public void onEventMainThread(ConversationExportedEvent event) {
        // A null error means the export succeeded, and the toast then names the current contact's
        // address.
        if (event.getError() == null) {
            Toaster.showShortToast(getActivity(), getString(R.string.export_messages_toast, new Object[]{conversationStore.getCurrentContact().getAddress()}));
        } else {
            Toaster.showShortToast(getActivity(), getString(R.string.export_messages_error_toast));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_action_panel, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        _recyclerView.setHasFixedSize(true);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // Hands over whatever adapter the subclass has set by this point.
        _recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onPositiveClick(androidx.fragment.app.DialogFragment dialog) {
        // Runs for any positive click delivered to this listener without checking which dialog
        // sent it, and exports by the remote id.
        appController.exportConversation(conversation.getRemoteId());
    }

    public void onEvent(ConversationDeletedEvent event) {
        // The event carries a local id. On a match, the deleted conversation is reported as the
        // result before the conversation closes.
        if (event.getConversationId() == conversation.getLocalId()) {
            ConversationFragment.setConversationResult(getActivity(), conversation);
            ConversationFragment.closeConversation(getActivity());
        }
    }

    public void onEvent(ShowMuteMenuEvent event) {
        // ShowMuteMenuEvent toggles the mute state. A muted conversation shows the unmute menu, anything else
        // shows the mute menu.
        if (conversation.isMuted()) {
            showUnmuteMenu();
            return;
        }
        showMuteMenu();
    }

    public void onEvent(SearchMessagesEvent event) {
        Intent intent = new Intent(getActivity(), ConversationSearchActivity.class);
        // ConversationSearchActivity receives the remote id, not the local id, under the
        // "conversationId" key.
        intent.putExtra("conversationId", conversation.getRemoteId());
        getActivity().startActivity(intent);
    }
}
