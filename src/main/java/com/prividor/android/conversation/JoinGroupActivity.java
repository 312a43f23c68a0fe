/*
 * Shows a dialog that previews a group reached through an invitation link and lets the user join
 * it. setupViews reads the URL, token and origin conversation id from the intent and runs
 * previewRequest with the token. Its result fills the dialog through showPreview or showError. The
 * join button then either runs joinRequest or, when the preview already carries a conversation,
 * saves and opens that conversation. After a successful join, the returned conversation is saved
 * locally, its ConversationActivity is started and this activity finishes.
 */
package com.prividor.android.conversation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.prividor.android.R;
import com.prividor.android.activity.DialogActivity;
import com.prividor.android.api.Conversation;
import com.prividor.android.api.GroupLinkEnvelope;
import com.prividor.android.exceptions.ApiException;

import app.core.AccountManager;
import app.core.AppLogger;
import app.cache.query.ConversationStore.FetchDirection;
import app.model2.ConversationInfo;
import app.core.TaskScheduler.ApiTask;
import app.util.ActivityTransitions;

public class JoinGroupActivity extends DialogActivity
{
    /**
     * Used only to format the not-found error subtitle.
     */
    private String groupUrl;
    /**
     * Sent with both the preview request and the join request.
     */
    private String groupToken;
    /**
     * Remote id of the conversation this dialog was opened from, 0 when the caller gave none; used
     * so that conversation is not opened a second time.
     */
    private long fromConversationRemoteId;

    @SuppressLint("StaticFieldLeak")
    private ApiTask<String, GroupLinkEnvelope> previewRequest =
            new ApiTask<String, GroupLinkEnvelope>()
            {
                @Override
                protected GroupLinkEnvelope compute(String groupToken) throws ApiException
                {
                    return AccountManager.getInstance().getApiClient()
                                .fetchConversationPreview(groupToken);
                }

                @SuppressLint("StaticFieldLeak")
                @Override
                protected void deliverWithError(GroupLinkEnvelope result, String asyncTag, ApiException error)
                {
                    // Success needs both an envelope and its group link. Every other case,
                    // including an envelope without a link, is shown as an error.
                    if(result != null && result.getGroupLink() != null)
                    {
                        showPreview(result.getGroupLink().getConversationTitle(),
                                    result.getGroupLink().getConversationDisplayParticipants(),
                                    result.getGroupLink().getConversationOfficial(),
                                    result.getGroupLink().getConversation());
                    }
                    else
                    {
                        showError(error);
                    }

                }
            };

    @SuppressLint("StaticFieldLeak")
    private ApiTask<String, GroupLinkEnvelope> joinRequest =
            new ApiTask<String, GroupLinkEnvelope>()
            {
                @Override
                protected GroupLinkEnvelope compute(String groupToken) throws ApiException
                {
                    return AccountManager.getInstance().getApiClient()
                                .joinConversation(groupToken);
                }

                @SuppressLint("StaticFieldLeak")
                @Override
                protected void deliverWithError(GroupLinkEnvelope result, String asyncTag, ApiException error)
                {
                    if(result != null && result.getGroupLink() != null)
                    {
                        Conversation remoteConversation = result.getGroupLink().getConversation();
                        // Saving with FetchDirection.UPDATE returns the local id, which loads the
                        // ConversationInfo that ConversationActivity.createIntent needs.
                        long localConversation = AccountManager.getInstance().requireAccountData()
                                    .saveConversation(remoteConversation, FetchDirection.UPDATE);

                        ConversationInfo info = AccountManager.getInstance().requireAccountData()
                                .getConversationRecordById(localConversation);
                        Intent intent = ConversationActivity.createIntent(JoinGroupActivity.this, info);
                        intent.putExtra("unwindNavStack", true);
                        startActivity(intent);
                        ActivityTransitions.enterFromRight(JoinGroupActivity.this);

                        // The dialog is dismissed explicitly so its window is not left attached
                        // when the activity finishes.
                        dialog.dismiss();
                        JoinGroupActivity.this.finish();
                    }
                    else
                    {
                        showError(error);
                    }
                }
            };

    @Override
    protected int getLayoutId()
    {
        return R.layout.dialog_join_group;
    }

    @Override
    protected void setupViews()
    {
        groupUrl = getIntent().getStringExtra("groupUrl");
        groupToken = getIntent().getStringExtra("groupToken");
        fromConversationRemoteId = getIntent().getLongExtra("fromConversationRemoteId", 0);

        // The preview starts as soon as the views are set up. The dialog shows its progress view
        // until showPreview or showError hides it.
        AccountManager.getInstance().getDispatcher().execute(previewRequest, groupToken);

        View closeButton = dialog.findViewById(R.id.join_group_close_button);
        // Closing only dismisses the dialog; this listener does not finish the activity.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppLogger.logResourceMessage(R.string.screen_conversations_joinGroupModal);
    }

    public static Intent createIntent(Context context, String url, String token)
    {
        // Uses 0 for the origin id, the same value setupViews falls back to when the extra is
        // missing.
        return createIntent(context, url, token, 0);
    }

    public static Intent createIntent(Context context, String groupUrl, String groupToken, long fromConversationRemoteId)
    {
        return new Intent(context, JoinGroupActivity.class)
            .putExtra("groupToken", groupToken)
            .putExtra("groupUrl", groupUrl)
            .putExtra("fromConversationRemoteId", fromConversationRemoteId);
    }

    /**
     * Fills the dialog with the group's title and participant text and sets up the join button. A
     * null conversation selects the join path. A non-null one means the preview already returned
     * the conversation, so the button opens it instead of joining.
     */
    private void showPreview(String title, String participants, boolean isOfficial,
                             @Nullable final Conversation conversation)
    {
        final TextView titleView = dialog.findViewById(R.id.join_group_title);
        final TextView participantsView = dialog.findViewById(R.id.join_group_participants);
        final Button joinButton = dialog.findViewById(R.id.join_group_button);

        titleView.setText(title);
        participantsView.setText(participants);

        dialog.findViewById(R.id.join_group_progress).setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        participantsView.setVisibility(View.VISIBLE);

        joinButton.setEnabled(true);

        if (conversation == null)
        {
            joinButton.setText(R.string.join_group_modal_join_btn);
            joinButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Disabling the button and replacing its text with an inline spinner stops a
                    // second join request while the first is running.
                    joinButton.setEnabled(false);
                    joinButton.setText("");
                    dialog.findViewById(R.id.join_group_button_progress).setVisibility(View.VISIBLE);

                    AccountManager.getInstance().getDispatcher().execute(joinRequest, groupToken);
                }
            });
        }
        else
        {
            joinButton.setText(R.string.join_group_modal_join_btn_participating);
            joinButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // When the user came from this same conversation, nothing new is started, and
                    // closing the dialog returns them to it. For example, fromConversationRemoteId
                    // 42 with a preview for conversation 42 only dismisses and finishes.
                    if (conversation.getId() != fromConversationRemoteId)
                    {
                        long localConversationId = AccountManager.getInstance().requireAccountData()
                                .saveConversation(conversation, FetchDirection.UPDATE);
                        ConversationInfo info = AccountManager.getInstance().requireAccountData().getConversationRecordById(localConversationId);
                        Intent intent = ConversationActivity.createIntent(JoinGroupActivity.this, info);
                        intent.putExtra("unwindNavStack", true);

                        startActivity(intent);
                        ActivityTransitions.enterFromRight(JoinGroupActivity.this);
                    }

                    dialog.dismiss();
                    finish();
                }
            });
        }

        // The official icon is only ever made visible here, never hidden.
        if (isOfficial) dialog.findViewById(R.id.join_group_official_icon).setVisibility(View.VISIBLE);
    }

    /**
     * Picks a title and subtitle from the ApiException and turns the main button into a close
     * button.
     */
    private void showError(ApiException error)
    {
        int errorTitle = error.isNotFound() ? R.string.join_group_modal_error_groupNotFound_title :
                R.string.join_group_modal_error_unableToJoin_title;

        // Without an envelope, the subtitle asks the user to check the connection. With an
        // envelope: not found formats the subtitle with groupUrl, HTTP 422 uses the group-full
        // text, and any other status shows the server's own message. A 422, for instance, gives
        // the unable-to-join title with the group-full subtitle.
        String errorSubtitle = getString(R.string.check_internet_connection);
        if (error.getEnvelope() != null)
        {
            if (error.isNotFound())
            {
                errorSubtitle = getString(R.string.join_group_modal_error_groupNotFound_subtitle, groupUrl);
            }
            else if (error.getEnvelope().getHttpStatusCode() == 422)
            {
                errorSubtitle = getString(R.string.join_group_modal_error_groupFull_subtitle);
            }
            else
            {
                errorSubtitle = error.getEnvelope().getErrorMessage();
            }
        }

        final TextView titleView = dialog.findViewById(R.id.join_group_title);
        final TextView participantsView = dialog.findViewById(R.id.join_group_participants);
        final Button button = dialog.findViewById(R.id.join_group_button);

        titleView.setText(errorTitle);
        participantsView.setText(errorSubtitle);

        dialog.findViewById(R.id.join_group_progress).setVisibility(View.GONE);
        // Both spinners are hidden, since the preview or the join attempt may have failed.
        dialog.findViewById(R.id.join_group_button_progress).setVisibility(View.GONE);
        // The top close button is hidden because the main button now closes the dialog; INVISIBLE
        // keeps its space in the layout.
        dialog.findViewById(R.id.join_group_close_button).setVisibility(View.INVISIBLE);

        titleView.setVisibility(View.VISIBLE);
        participantsView.setVisibility(View.VISIBLE);

        button.setText(R.string.join_group_modal_close);
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }
}
