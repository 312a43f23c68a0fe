/*
 * A toast that slides up 30dp to announce incoming messages or to offer a jump to the most recent
 * ones, and slides back down when hidden. The visible flag decides whether a show or hide call
 * animates, and onAnimationEnd shifts the top margin by the same 30dp so the view stays where the
 * animation left it. New messages are counted until hide resets the count: the first shows a
 * summary, later ones show the count. setToastMessageLabel must be called before either show
 * method, since both write to that label.
 */
package com.prividor.android.conversation.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prividor.android.R;

import app.core.AccountManager;
import app.model.NewMessageToastHiddenEvent;
import app.model.JumpToRecentEvent;
import app.model2.Contact;
import app.model2.MessageInfo;
import app.util.DisplayUtils;

public class NewMessageToastView extends FrameLayout {

    /**
     * Incremented by each showNewMessage call and reset by hide.
     */
    private int newMessageCount;
    private boolean visible;
    private TextView messageLabel;


    public NewMessageToastView(final Context context) {
        super(context);
    }

    public NewMessageToastView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NewMessageToastView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    private String buildSummaryText(final MessageInfo messageInfo, Contact contact) {
        // Without a passed contact, the sender is looked up in the account data by the message's
        // contact id.
        if (contact == null) {
            contact = AccountManager.getInstance().requireAccountData()
                    .getContactById(messageInfo.getContactId());
        }

        // Media messages get a per-type text with the sender's display name; anything else shows
        // the message body.
        if (messageInfo.isImage()) {
            return getResources().getString(R.string.conversation_summary_image_sent, contact.getDisplayName());
        } else if (messageInfo.isVideo()) {
            return getResources().getString(R.string.conversation_summary_video_sent, contact.getDisplayName());
        } else if (messageInfo.isAudio()) {
            return getResources().getString(R.string.conversation_summary_audio_sent, contact.getDisplayName());
        } else if (messageInfo.isLocation()) {
            return getResources().getString(R.string.conversation_summary_location_sent, contact.getDisplayName());
        } else if (messageInfo.isFile()) {
            return getResources().getString(R.string.conversation_summary_file_sent, contact.getDisplayName());
        }

        return messageInfo.getBody();
    }

    public void hide() {
        // The count and click listener are cleared even when the toast is already hidden.
        newMessageCount = 0;
        setOnClickListener(null);
        if (!visible) {
            return;
        }

        visible = false;
        final AccountManager accountManager = AccountManager.getInstance();
        accountManager.getEventBus().post(new NewMessageToastHiddenEvent(true));
        final Animation animation = new TranslateAnimation(0, 0, 0, DisplayUtils.dpToPx(30));
        animation.setDuration(100);
        startAnimation(animation);
    }

    public boolean isShowing() {
        return visible;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        final FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        // Example: after a show, visible is true and the margin drops by 30dp, raising the view;
        // after a hide it grows by 30dp, returning it.
        params.topMargin += visible ? 0 - DisplayUtils.dpToPx(30) : DisplayUtils.dpToPx(30);
        setLayoutParams(params);
    }

    public void setToastMessageLabel(final TextView messageLabel) {
        this.messageLabel = messageLabel;
    }

    public void showJumpToRecent() {
        // The label is updated even when the toast is already showing.
        messageLabel.setText(getResources().getString(R.string.conversation_raise_toast_jump_to_recent_text));
        if (visible) {
            return;
        }

        visible = true;
        // A tap hides the toast and posts a request to jump to recent messages.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hide();
                final AccountManager accountManager = AccountManager.getInstance();
                accountManager.getEventBus().post(new JumpToRecentEvent());
            }
        });

        final Animation animation = new TranslateAnimation(0, 0, 0, DisplayUtils.dpToPx(30) * -1);
        animation.setInterpolator(new OvershootInterpolator(1.0f));
        animation.setDuration(100);
        startAnimation(animation);
    }

    public void showNewMessage(final MessageInfo messageInfo, final Contact contact) {
        // Example: the first message after a hide makes the count 1 and shows its summary; the
        // second makes it 2 and shows the count text.
        if (++newMessageCount < 2) {
            messageLabel.setText(buildSummaryText(messageInfo, contact));
        } else {
            messageLabel.setText(getResources().getString(R.string.conversation_new_message_toast, newMessageCount));
        }

        // While shown, only the label changes; the click listener set by the earlier show stays.
        if (visible) {
            return;
        }

        visible = true;
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hide();
            }
        });

        final Animation animation = new TranslateAnimation(0, 0, 0, DisplayUtils.dpToPx(30) * -1);
        animation.setInterpolator(new OvershootInterpolator(1.0f));
        animation.setDuration(100);
        startAnimation(animation);
    }
}
