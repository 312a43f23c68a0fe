/*
 * Renders an email-type message row showing sender, subject and text preview, and opens a detail
 * screen when tapped. bind fills status, display name, timestamp and avatar with the selected flag
 * fixed to false. It then sets the margin and the avatar and name visibility from the fragment's
 * grouping answers, and writes the email fields. A single tap not consumed by the inherited
 * parent-message view starts EmailMessageDetailActivity with a shared-element transition from the
 * avatar image. A click on the avatar container opens the sender's profile.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder;
import com.prividor.android.conversation.ConversationFragment;
import com.prividor.android.conversation.EmailMessageDetailActivity;
import com.prividor.android.exceptions.ApiException;

import app.core.AccountManager;
import app.core.TaskScheduler;
import app.model2.MessageInfo;
import app.util.AvatarBinder;
import app.util.DisplayUtils;

public class EmailViewHolder extends ParentMessageViewHolder {

    @BindView(R.id.message_item_contentRoot)
    RelativeLayout _relativeLayoutRoot;

    @BindView(R.id.message_sender)
    TextView _textViewSender;

    @BindView(R.id.list_item_message_timestamp)
    TextView _textViewTimeStamp;

    @BindView(R.id.message_avatar_container)
    View _avatarContainer;

    @BindView(R.id.message_avatar)
    TextView _textViewAvatarInitials;

    @BindView(R.id.message_avatar_image)
    ImageView _imageViewAvatar;

    @BindView(R.id.message_from)
    TextView _fromLabel;

    @BindView(R.id.message_subject)
    TextView _subjectLabel;

    @BindView(R.id.message_body)
    TextView _textPreviewLabel;

    @BindView(R.id.message_read_receipt)
    TextView _readReceipt;

    private String emailMessageFile;

    public EmailViewHolder(View itemView) {
        super(itemView);
        new TaskScheduler.ApiTask<String, String>() {

            @Override
            protected String compute(String htmlUrl) throws ApiException {
                return AccountManager.getInstance().getEmailClient().getEmailMessageFile(htmlUrl);
            }

            @Override
            protected void deliverWithError(String result, String taskParam, ApiException apiException) {
                if(message.getHtmlUrl() != null && message.getHtmlUrl().equals(taskParam)) {
                    emailMessageFile = result;
                }
            }
        };
        ButterKnife.bind(this, itemView);
    }

    /**
     * Copies from, subject and preview from the current message, so bind must have stored message
     * first.
     */
    private void bindContent() {
        _fromLabel.setText(message.getFrom());
        _subjectLabel.setText(message.getSubject());
        _textPreviewLabel.setText(message.getTextPreview());
    }

    /**
     * Uses the same margin and visibility rules as the plain row, but leaves the background
     * unchanged. The top margin is 2dp when grouped with the previous row and 10dp otherwise; the
     * avatar is invisible when grouped with the next row, and the sender name is gone when grouped
     * with the previous one.
     */
    private void applyGroupingLayout() {

        boolean groupedAbove = fragment.isGroupedWithPrevious(getAdapterPosition());
        boolean groupedBelow = fragment.isGroupedWithNext(getAdapterPosition());

        // Requires the root's parent to be a LinearLayout, or the cast throws.
        LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) _relativeLayoutRoot.getLayoutParams();
        mParams.setMargins(0, (int) DisplayUtils.dpToPx(groupedAbove ? 2.0f : 10.0f), 0, 0);
        _relativeLayoutRoot.setLayoutParams(mParams);

        // Hide avatar when grouped below
        _avatarContainer.setVisibility(groupedBelow ? View.INVISIBLE : View.VISIBLE);

        // Hide sender display name when grouped above
        if (groupedAbove) {
            _textViewSender.setVisibility(View.GONE);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /// EVENTS
    /////////////////////////////////////////////////////////////////////////////////////////

    @OnClick(R.id.message_avatar_container)
    void onAvatarClicked() {
        // Opens the profile of the sender the fragment resolves for this message.
        fragment.openProfile(fragment.getSender(message));
    }

    @Override
    public void bind(MessageInfo msg, boolean showExtraInfo, ConversationFragment fragment, boolean isLastItem) {
        // Base-class binding runs before this row's own views are filled.
        super.bind(msg, showExtraInfo, fragment, isLastItem);

        this.message = msg;
        this.fragment = fragment;

        String emailUrl = message.getHtmlUrl();

        // Email rows never use the selected state, so status is always bound with false.
        boolean sentByCurrentUser = false;

        bindStatus(_readReceipt, sentByCurrentUser);
        bindDisplayName(_textViewSender);
        // Whether the timestamp gets its extra form depends only on showExtraInfo here.
        bindHtmlText(_textViewTimeStamp, showExtraInfo, message);
        AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, this.fragment.getSender(message));

        // Grouping runs after bindDisplayName, so hiding the name is the last change made to it;
        // the email fields are filled last.
        applyGroupingLayout();
        bindContent();
    }

    @Override
    public void onSingleTapped(MotionEvent e) {
        super.onSingleTapped(e);

        // When the inherited parent-message view is showing and handleTouch claims the tap, no
        // detail screen is opened.
        if (_parentMessageView != null && _parentMessageView.getVisibility() == View.VISIBLE && handleTouch(e)) {
            return;
        }

        // The intent carries both the sender the fragment resolves and the whole message to the
        // detail screen.
        FragmentActivity activity = fragment.getActivity();
        Intent emailMessageIntent = EmailMessageDetailActivity.createIntent(
                activity,
                fragment.getSender(message),
                message
        );
        // The avatar image is passed as the shared element under a fixed transition name; the
        // detail screen's matching view must use the same name for the image to animate across.
        ContextCompat.startActivity(
                activity,
                emailMessageIntent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        new Pair<View, String>(itemView.findViewById(R.id.message_avatar_image),
                                "com.prividor.android.conversation.EmailMessageDetailActivity.ACTIVITY_SCENE_TRANSITION_IMAGE")).toBundle()
        );
    }

}
