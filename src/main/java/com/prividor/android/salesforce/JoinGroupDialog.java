/*
 * Shows a themed dialog offering to join a group conversation, and opens that conversation once
 * the join succeeds. The constructor displays the dialog at once, but it stays empty until
 * populateDialog fills in the title and participants and wires the buttons. Tapping join locks the
 * button and runs joinLoader on the account dispatcher with groupId. A response carrying a group
 * link saves the conversation, opens it, and finishes the host; any other outcome restores the
 * join button. The success path casts context to Activity, so the dialog must be created from an
 * Activity.
 */
package com.prividor.android.salesforce;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.api.Conversation;
import com.prividor.android.api.GroupLinkEnvelope;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.exceptions.ApiException;

import app.core.AccountManager;
import app.core.TaskScheduler;
import app.cache.query.ConversationStore;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;

public class JoinGroupDialog {
    public Dialog dialog;

    /**
     * Passed to joinLoader as its input; SalesforceItemClickHandler supplies the item's external
     * id here.
     */
    private String groupId;
    private Context context;
    private String title;
    private String participants;

    /**
     * The dialog is shown before the fields are stored, so the caller must call populateDialog
     * afterwards to fill it.
     */
    JoinGroupDialog(Context context, String title, String participants, String groupId) {
        showDialog(context);
        this.context = context;
        this.title = title;
        this.participants = participants;
        this.groupId = groupId;
    }

    private void showDialog(Context context) {
        dialog = new Dialog(context, R.style.Theme_Prividor_InviteDialog);
        dialog.setContentView(R.layout.dialog_join_group);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Puts the dialog into its ready state: text filled and visible, loading view hidden, join
     * button enabled with its label.
     */
    public void populateDialog() {
        final TextView titleTv = dialog.findViewById(R.id.join_group_title);
        final TextView participantsTv = dialog.findViewById(R.id.join_group_participants);
        final Button joinBtn = dialog.findViewById(R.id.join_group_button);

        titleTv.setText(title);
        participantsTv.setText(participants);

        dialog.findViewById(R.id.join_group_progress).setVisibility(View.GONE);

        titleTv.setVisibility(View.VISIBLE);
        participantsTv.setVisibility(View.VISIBLE);

        joinBtn.setEnabled(true);
        joinBtn.setText(R.string.join_group_modal_join_btn);

        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button and blanking its label stops a second join from starting
                // while the request runs; the button's spinner takes the label's place.
                joinBtn.setEnabled(false);
                joinBtn.setText("");
                dialog.findViewById(R.id.join_group_button_progress).setVisibility(View.VISIBLE);
                // groupId becomes the compute argument and comes back as the second parameter of
                // deliverWithError.
                AccountManager.getInstance().getDispatcher().execute(joinLoader, groupId);
            }
        });

        dialog.findViewById(R.id.join_group_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private TaskScheduler.ApiTask<String, GroupLinkEnvelope> joinLoader = new TaskScheduler.ApiTask<String, GroupLinkEnvelope>() {

        @Override
        protected GroupLinkEnvelope compute(String link) throws ApiException {
            // The parameter called link receives the groupId passed to execute.
            return AccountManager.getInstance().getApiClient().joinConversation(link);
        }

        @Override
        protected void deliverWithError(GroupLinkEnvelope joinResponse, String groupId, ApiException error) {
            // Only a response carrying a group link acts. Otherwise the join button is restored
            // so the user can try again.
            if (joinResponse != null && joinResponse.getGroupLink() != null) {
                Conversation conversation = joinResponse.getGroupLink().getConversation();
                // saveConversation returns the local id, which is then used to load the
                // ConversationInfo record the intent needs.
                long conversationId = AccountManager.getInstance().requireAccountData().saveConversation(conversation, ConversationStore.FetchDirection.UPDATE);
                ConversationInfo record = AccountManager.getInstance().requireAccountData().getConversationRecordById(conversationId);
                // Open the new conversation
                Intent i = ConversationActivity.createIntent(context, record);
                i.putExtra("unwindNavStack", true);

                context.startActivity(i);
                // The cast needs an Activity context; the transition is applied right after the
                // new screen is started.
                ActivityTransitions.enterFromRight((Activity) context);

                // The dialog is dismissed before its host activity is finished.
                dialog.dismiss();
                ((Activity) context).finish();
            } else {
                // This branch also covers a null response or a null group link, and the error is
                // never read; the button returns to the state populateDialog set.
                dialog.findViewById(R.id.join_group_button_progress).setVisibility(View.GONE);
                Button joinBtn = dialog.findViewById(R.id.join_group_button);
                joinBtn.setEnabled(true);
                joinBtn.setText(R.string.join_group_modal_join_btn);
            }
        }
    };
}
