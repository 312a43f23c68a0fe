/*
 * Shows the action panel's message, call and video buttons, sizes them to the screen width on each
 * bind, and hides some of them by state. Taps become events on the account's event bus. The
 * constructor fixes the mode and the frozen flag, and bind stores the contact that a later message
 * tap sends.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.conversation.actionpanel.menu.ActionPanelItem;

import app.core.AccountManager;
import app.model.records.ContactSelectedEvent;
import app.model.records.ReturnToConversationEvent;
import app.model.records.StartCallEvent;
import app.model.records.VideoCallRequest;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.ServiceContext;

public class ActionPanelActionsViewHolder extends ActionPanelViewHolder {
    @BindView(R.id.message_button)
    AppCompatImageView ivMessageButton;
    @BindView(R.id.call_button)
    AppCompatImageView ivCallButton;
    @BindView(R.id.video_button)
    AppCompatImageView ivVideoButton;

    /**
     * Set once in the constructor. bind compares it with 1, where it hides group video, and the
     * message tap compares it with 2.
     */
    private int actionMode;
    /**
     * Taken from isFrozen. When true, bind hides every button and skips all sizing.
     */
    private boolean hideAllActions = false;
    private Contact talker;

    public ActionPanelActionsViewHolder(View itemView, int actionMode, boolean isFrozen) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        this.actionMode = actionMode;
        this.hideAllActions = isFrozen;
    }

    private void hideCallAndVideo() {
        ivVideoButton.setVisibility(View.GONE);
        ivCallButton.setVisibility(View.GONE);
    }

    private void hideAllButtons() {
        ivVideoButton.setVisibility(View.GONE);
        ivMessageButton.setVisibility(View.GONE);
        ivCallButton.setVisibility(View.GONE);
    }

    @Override
    public void bind(ActionPanelItem menuItem, ServiceContext serviceContext, ConversationInfo group, Contact contact, int count, boolean changeFavorite) {
        // Stored on every bind, frozen or not, so the message tap sends the contact from the
        // latest bind.
        this.talker = contact;

        if (hideAllActions) {
            hideAllButtons();
        } else {
            // get display size
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            // The full physical width of the display, read from system resources, not the width of
            // this view.
            float dpWidthPx = displayMetrics.widthPixels ;

            float density  = Resources.getSystem().getDisplayMetrics().density;
            // Pixels to dp, truncated. For example, 1080 px at density 3.0 gives 360 dp.
            int dpWidth  = (int) (dpWidthPx / density);

            // resize action buttons
            int buttonDimension = (int) (((dpWidth-(6*6))/7) * density); // a seventh of the width left after 36dp, back in pixels
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonDimension, buttonDimension);
            // Video and message share this one params object, so each gets a right margin equal to
            // the button size. Call gets separate params with no margin.
            layoutParams.setMargins(0, 0, buttonDimension, 0);
            ivVideoButton.setLayoutParams(layoutParams);
            ivMessageButton.setLayoutParams(layoutParams);

            layoutParams = new LinearLayout.LayoutParams(buttonDimension, buttonDimension);
            ivCallButton.setLayoutParams(layoutParams);

            // Both are made visible again so that hiding done by an earlier bind of this holder
            // does not carry over.
            ivCallButton.setVisibility(View.VISIBLE);
            ivVideoButton.setVisibility(View.VISIBLE);

            // Video is dropped only for a known group that is not one-to-one, and only while
            // actionMode is 1.
            if ((group != null && !group.isOneToOne() && actionMode == 1)) {
                ivVideoButton.setVisibility(View.GONE);
            }

            // A muted contact loses both call and video, which overrides the visibility set above.
            // The message button is not affected.
            if (talker != null && talker.isMuted()) {
                hideCallAndVideo();
            }
        }
    }

    @OnClick(R.id.message_button)
    public void onMessageButtonClicked() {
        // Mode 2 sends the contact from the last bind. Any other mode only asks to return to the
        // conversation.
        if (actionMode == 2) {
            AccountManager.getInstance().getEventBus()
                    .post(new ContactSelectedEvent(talker));
        } else {
            AccountManager.getInstance().getEventBus()
                    .post(new ReturnToConversationEvent());
        }
    }

    @OnClick(R.id.call_button)
    public void onCallButtonClicked() {
        // The call and video events carry no contact or conversation data from this holder.
        AccountManager.getInstance().getEventBus()
                .post(new StartCallEvent());
    }

    @OnClick(R.id.video_button)
    public void onVideoButtonClicked() {
        AccountManager.getInstance().getEventBus()
                .post(new VideoCallRequest());
    }
}
