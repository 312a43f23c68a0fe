/*
 * Lets the user turn a conversation's invitation link on or off, and view, copy, share and reset
 * it. onCreateView loads the ConversationInfo for the id in the arguments and wires up the
 * controls. Toggle and reset actions disable the controls, show a progress bar and ask the app
 * object to share, unshare or reset. Their outcome comes back through the event bus, which
 * onResume registers and onPause unregisters. InvitationLinkSwitch talks to this class through its
 * listener: onToggleRequested receives taps, and onLinkStateChanged lays out the URL, share and
 * reset views for the applied state.
 */
package com.prividor.android.conversation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import app.core.AccountManager;
import app.core.AppLogger;
import app.model.InvitationLinkChangeEndedEvent;
import app.model.ConversationDeletedEvent;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;
import app.util.PermissionUtils;
import app.util.SnackbarUtils;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.activity.ToolbarActivity;

/**
 * Screen for a conversation's invitation link, with a toggle, the URL, share, copy and reset.
 * Controls stay disabled while a server request is pending. Any InvitationLinkChangeEndedEvent from the bus
 * reloads the conversation and re-enables them.
 */
@SuppressWarnings("unused")
public class InvitationLinkFragment extends BaseFragment implements InvitationLinkSwitch.InvitationLinkToggleListener
{

    /**
     * Read from the fragment arguments in onCreateView, with 0 when the argument is missing; also
     * compared against ConversationDeletedEvent ids.
     */
    private long conversationId;
    /**
     * Local record for conversationId, reloaded after every InvitationLinkChangeEndedEvent; null
     * means no record was found, and loadConversation has then already finished the activity.
     */
    private ConversationInfo conversation;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView, after which
     * every bound view field below is null.
     */
    private Unbinder unbinder;

    /**
     * Filled through InvitationLinkFragment_ViewBinding; each of these ids must exist in the
     * layout or binding fails.
     */
    @BindView(R.id.invitation_link_header_text) TextView _headerText;
    @BindView(R.id.invitation_link_switch) InvitationLinkSwitch _linkToggleSwitch;
    @BindView(R.id.invitation_link_progress) View _linkToggleProgressBar;
    @BindView(R.id.invitation_link_url) TextView _linkUrl;
    @BindView(R.id.invitation_link_url_progress) View _linkUrlProgressBar;
    @BindView(R.id.invitation_link_shareButton) Button _shareLinkButton;
    @BindView(R.id.invitation_link_reset) View _linkResetButton;
    @BindView(R.id.invitation_link_securityInfo) View _securityInfoButton;

    private void setupResetButton()
    {
        // Asks for confirmation first. Cancel passes a null listener, which only dismisses the
        // dialog, so just the positive button starts a reset.
        _linkResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.invitation_link_reset_dialog_title)
                        .setMessage(R.string.invitation_link_reset_dialog_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.invitation_link_reset_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The controls and URL stay locked behind the progress bar until
                                // the result arrives as an InvitationLinkChangeEndedEvent.
                                disableControls();
                                setUrlProgressVisible(true);
                                // The request uses the server-side id, not the local
                                // conversationId.
                                getApp().resetShareUrl(conversation.getRemoteId());
                            }
                        })
                        .create();
                // A tap outside the dialog cancels it the same way as the Cancel button.
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
    }

    private void setupLinkToggle()
    {
        _linkToggleSwitch.setInvitationLinkToggleListener(this);
        // The listener must be set before this call, because applyCheckedState invokes it with no
        // null check. The link counts as on exactly when a share URL exists. applyCheckedState
        // also re-enables the switch and triggers onLinkStateChanged.
        _linkToggleSwitch.applyCheckedState(conversation.getShareUrl() != null);

        if (conversation.getShareUrl() != null)
        {
            _headerText.setText(R.string.invitation_link_summary);
        }
        else
        {
            _headerText.setText(R.string.invitation_link_summary_disabled);
        }
    }

    private void setupLinkUrl()
    {
        // TextView shows nothing for a null URL; in that case onLinkStateChanged has already
        // hidden this view.
        _linkUrl.setText(conversation.getShareUrl());
        // A tap and a long press both copy the link.
        _linkUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                copyLinkToClipboard();
            }
        });
        _linkUrl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                // FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even when the user has
                // switched haptics off globally.
                _linkUrl.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                copyLinkToClipboard();
                // Returning true consumes the long press, so the click listener does not also fire
                // and copy twice.
                return true;
            }
        });
    }

    private void setupSecurityButton()
    {

        _securityInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Activity activity = InvitationLinkFragment.this.getActivity();
                activity.startActivity(GroupLinksSecurityInfoActivity.createIntent(activity, 1));
                // Applied right after startActivity so the slide animates this launch.
                ActivityTransitions.slideRightToLeft(activity);
            }
        });
    }

    private void setupShareButton()
    {
        _shareLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //analytics
                AppLogger.logResourceTrace(R.string.event_invitation_link_category,
                                           R.string.event_action_clicked, R.string.event_conversation_invitationLink_shared);

                // Sends the same two-line text that copyLinkToClipboard builds: for a group named
                // Book club, the first line is Book club and the second is the URL. A chooser
                // wraps the intent so the user picks the target app each time.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The URL is taken from the text view, that is, the last value shown, not re-read
                // from the conversation.
                sendIntent.putExtra(Intent.EXTRA_TEXT, conversation.getDisplayName() + "\n" + _linkUrl.getText());
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.invitation_link_share_chooser_title)));
            }
        });
    }

    /**
     * Copies the display name and URL, one per line, under a fixed clip label, then confirms with
     * a snackbar.
     */
    private void copyLinkToClipboard()
    {
        //analytics
        AppLogger.logResourceTrace(R.string.event_invitation_link_category,
                                   R.string.event_action_clicked, R.string.event_conversation_invitationLink_copied);

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Brightwave Group Link", conversation.getDisplayName() + "\n" + _linkUrl.getText());
        clipboard.setPrimaryClip(clip);

        // The snackbar appears only while the app is in the foreground and the fragment still has
        // a view to anchor it to.
        if (!AccountManager.isAppBackground())
        {
            View view = getView();
            if (view != null)
                SnackbarUtils.showSnackbar(view, R.string.invitation_link_link_copied);
        }
    }

    /**
     * Runs when a server change finishes. After re-enabling the four controls, setupLinkToggle
     * re-applies the switch state from the reloaded record, which also sets the URL, share and
     * reset visibility and hides the toggle spinner. The URL text is set last so that a reset
     * shows the new link.
     */
    private void enableControls()
    {
        _linkToggleSwitch.setEnabled(true);
        _linkResetButton.setEnabled(true);
        _shareLinkButton.setEnabled(true);
        _linkUrl.setEnabled(true);

        setupLinkToggle();
        _linkUrl.setText(conversation.getShareUrl());
    }

    /**
     * The security info button is not touched, so it stays usable while a request is pending.
     */
    private void disableControls()
    {
        _linkToggleSwitch.setEnabled(false);
        _linkResetButton.setEnabled(false);
        _shareLinkButton.setEnabled(false);
        _linkUrl.setEnabled(false);
    }

    /**
     * When no record exists, the activity finishes with RESULT_OK. Callers must check conversation
     * for null afterwards, as onCreateView and the change-ended handler do.
     */
    private void loadConversation()
    {
        conversation = getApp().requireAccountData().getConversationRecordById(conversationId);
        if (conversation == null)
        {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Swaps the spinner and the URL. INVISIBLE rather than GONE keeps each view's layout space, so
     * the spinner takes the URL's place without moving the rest of the screen.
     */
    private void setUrlProgressVisible(boolean visible)
    {
        _linkUrlProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        _linkUrl.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the bound view fields so the fragment holds no views after they are destroyed.
        unbinder.unbind();
    }

    @Override
    public void onPause()
    {
        // Pairs with the registration in onResume, so bus events stop arriving outside that span.
        getApp().getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppLogger.logResourceMessage(R.string.screen_conversations_invitationLinkDetail);

        // After registering, both onEventMainThread handlers receive InvitationLinkChangeEndedEvent and ConversationDeletedEvent
        // events.
        getApp().getEventBus().register(this);

        ToolbarActivity activity = (ToolbarActivity) getActivity();
        if (activity != null)
        {
            activity.setToolbarTitle(getString(R.string.invitation_link_label));
        }
    }

    /**
     * This handler does not filter by conversation. Any InvitationLinkChangeEndedEvent ends a pending enable, disable
     * or reset.
     */
    public void onEventMainThread(InvitationLinkChangeEndedEvent event)
    {
        // Re-reading the record picks up the new or removed share URL. If the conversation is
        // gone, the activity is already finishing and the views are left as they are.
        loadConversation();
        if (conversation == null)
            return;
        // Hides the URL spinner from the reset path; the toggle spinner is hidden by
        // onLinkStateChanged during enableControls.
        setUrlProgressVisible(false);
        enableControls();
    }

    /**
     * The id is stored in the arguments, which the system keeps when it recreates the fragment.
     */
    public static InvitationLinkFragment newInstance(long conversationId)
    {
        Bundle args = new Bundle();
        args.putLong("conversationId", conversationId);

        InvitationLinkFragment fragment = new InvitationLinkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from InvitationLinkSwitch.applyCheckedState. When the link is on, the current URL is
     * shown. When it is off, the URL, share and reset views are GONE and leave the layout. In both
     * cases the toggle spinner is hidden because the state is settled.
     */
    @Override
    public void onLinkStateChanged(boolean enabled)
    {
        if (enabled)
        {
            _linkUrl.setText(conversation.getShareUrl());
        }

        _linkUrl.setVisibility(enabled ? View.VISIBLE : View.GONE);
        _shareLinkButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        _linkResetButton.setVisibility(!enabled ? View.GONE : View.VISIBLE);
        _linkToggleProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_invitation_link, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The activity passes the same id under the same key, falling back to 0.
        conversationId = getArguments().getLong("conversationId", 0);
        loadConversation();
        // The activity is already finishing, so no listeners are wired.
        if (conversation == null)
            return view;

        // setupLinkToggle runs before setupLinkUrl: its onLinkStateChanged call sets visibility,
        // then setupLinkUrl sets the text and click handlers.
        setupLinkToggle();
        setupLinkUrl();
        setupShareButton();
        setupResetButton();
        setupSecurityButton();

        return view;
    }

    public void onEventMainThread(ConversationDeletedEvent event)
    {
        // When the event's conversation id equals this conversation's id, the selection is cleared and
        // the conversation is closed.
        if (event.getConversationId() == conversationId)
        {
            ConversationFragment.setConversationResult(getActivity(), null);
            ConversationFragment.closeConversation(getActivity());
        }
    }

    /**
     * Called by InvitationLinkSwitch.setChecked, which has already disabled the switch without
     * changing its checked state. With a network, the controls stay disabled and the toggle
     * spinner shows until an InvitationLinkChangeEndedEvent arrives; true shares and false
     * unshares. Without a network nothing is sent, and only the switch is re-enabled at its
     * previous state.
     */
    @Override
    public void onToggleRequested(boolean checked)
    {
        if(PermissionUtils.isNetworkAvailable(getContextOrApp()))
        {
            disableControls();
            _linkToggleProgressBar.setVisibility(View.VISIBLE);

            if (checked)
            {
                getApp().shareConversation(conversation.getRemoteId());
            }
            else
            {
                getApp().unshareConversation(conversation.getRemoteId());
            }
        }
        else
        {
            _linkToggleSwitch.setEnabled(true);
        }
    }
}
