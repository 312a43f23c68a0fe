/*
 * Renders the quoted parent of a reply inside a conversation row, and lets a tap on that quote
 * scroll the conversation to the parent. bind takes the ParentMessage carried by the reply. If the
 * stored original and its contact can be found, getReadReceiptText replaces it with one rebuilt
 * from local data. bindContent then fills the body text or an attachment preview by the parent's
 * type, and bindSender sets the sender name and colours from the sender contact. handleTouch reads
 * the parentMessage field that bind leaves behind, so it only reacts after a bind that produced a
 * non-null parent.
 */
package com.prividor.android.adapters.viewholders;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;

import com.prividor.android.R;
import com.prividor.android.api.ParentMessage;
import com.prividor.android.conversation.ConversationFragment;
import com.prividor.android.conversation.adapters.viewholders.ConversationViewHolder;
import com.prividor.android.conversation.adapters.viewholders.MessageMediaBinder;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.MessageInfo;
import app.util.AvatarBinder;

public class ParentMessageViewHolder extends ConversationViewHolder{

    @BindView(R.id.parent_msg_attachment_icon)
    ImageView _attachmentIcon;
    @BindView(R.id.parent_msg_attachment_image)
    ImageView _attachmentImage;
    @BindView(R.id.parent_msg_attachment)
    CardView _attachmentLayout;
    @BindView(R.id.parent_layout) LinearLayout _parentLayout;

    @BindView(R.id.parent_message_view)
    protected CardView _parentMessageView;
    @BindView(R.id.parent_message_body) TextView _parentMsgBody;
    @BindView(R.id.parent_message_sender_name) TextView _parentMsgSenderName;
    @BindView(R.id.vertical_bar) View _parentVerticalBar;

    /**
     * Parent shown in the quote. It is set from the reply in bind and may be replaced by
     * getReadReceiptText; bindContent, bindSender and handleTouch all read it.
     */
    ParentMessage parentMessage;

    public ParentMessageViewHolder(View itemView) { super(itemView); }

    @Override
    public void bind(MessageInfo message, boolean controlsCollapsed, ConversationFragment fragment,
                     boolean isScrolling) {
        this.parentMessage = message.getParentMessage();
        this.message = message;

        // Returning here leaves every view as a previous binding of this recycled holder left it.
        if(message==null || fragment == null){
            return;
        }

        // This local shadows the field: it is the stored MessageInfo found by the parent id, and a
        // parent id of 0 means there is no parent, so no lookup is made.
        MessageInfo parentMessage = message.getParentMessageId() != 0? AccountManager.getInstance().getAccountData().getMessageById(message.getParentMessageId()) : null ;
        // Must run before the null check below, because it can overwrite the field; a reply whose
        // payload carried no parent can still show one when the original is stored locally.
        getReadReceiptText(parentMessage);
        if (this.parentMessage == null) {
            _parentMessageView.setVisibility(View.GONE);
        } else {
            _parentMessageView.setVisibility(View.VISIBLE);
            // A deleted original shows a placeholder and hides the attachment card, but the sender
            // is still bound after this branch.
            if(parentMessage != null && parentMessage.isDeleted()){
                _parentMsgBody.setText(R.string.message_deleted_string_in_reply);
                _attachmentLayout.setVisibility(View.GONE);
            } else {
                bindContent();
            }
            bindSender(fragment.getViewContext());
        }
    }

    /**
     * Returns true after asking the fragment to scroll to the parent's id when the touch's raw
     * screen point falls inside the quoted card; otherwise it returns false so the caller handles
     * the touch. getDrawingRect is in the card's local coordinates, so it is shifted by the card's
     * screen location. For example, a 200×80 card at screen (40, 300) gives the rect
     * (40,300)-(240,380). It also needs the inherited fragment field to be non-null.
     */
    public boolean handleTouch(MotionEvent event){
        if(parentMessage != null && fragment != null) {
            Rect rect = new Rect();
            int[] locationOnScreen = new int[2];
            _parentMessageView.getDrawingRect(rect);
            _parentMessageView.getLocationOnScreen(locationOnScreen);
            rect.offset(locationOnScreen[0], locationOnScreen[1]);
            if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                fragment.scrollToMessage(parentMessage.getId());
                return true;
            }
        }
      return false;
    }

    /**
     * Checks the reply, not the parent: true for video, file, image, location and route, but not
     * audio. bindSender uses it to pick the card background and to decide whether to recolour the
     * body text.
     */
    private boolean shouldShowReadReceipts(MessageInfo message) {
        return (message.isVideo() || message.isFile() || message.isImage() || message.isLocation()
                || message.isRoute());
    }

    /**
     * Matches six types case-insensitively; type must be non-null because equalsIgnoreCase is
     * called on it.
     */
    private boolean isAttachmentType(String type){
        {return type.equalsIgnoreCase("audio") ||type.equalsIgnoreCase("video")
                ||type.equalsIgnoreCase("image") || type.equalsIgnoreCase("file")
                || type.equalsIgnoreCase("route") || type.equalsIgnoreCase("location");}
    }

    private boolean isVideoType(String type) { return type.equalsIgnoreCase("video");}

    private boolean isImageType(String type) { return type.equalsIgnoreCase("image"); }

    private boolean isRouteType(String type) { return type.equalsIgnoreCase("route"); }

    /**
     * Text parents show their body and hide all attachment views. Attachment parents show the card
     * and choose a preview source by type: the thumbnail URL for video, the body for image and
     * location, and the route's static image URL for route. Audio and file show an icon in place
     * of the image.
     */
    private void bindContent(){
        if (!isAttachmentType(parentMessage.getType())) {
            _parentMsgBody.setText(parentMessage.getBody());
            _attachmentIcon.setVisibility(View.GONE);
            _attachmentImage.setVisibility(View.GONE);
            _attachmentLayout.setVisibility(View.GONE);
        } else {
            _attachmentLayout.setVisibility(View.VISIBLE);
            _attachmentIcon.setVisibility(View.GONE);
            _attachmentImage.setVisibility(View.VISIBLE);
            if(isVideoType(parentMessage.getType())){
                MessageMediaBinder.getInstance().loadImage(parentMessage.getContentThumbnailUrl(),
                        _attachmentImage);
            } else if (isImageType(parentMessage.getType())){
                MessageMediaBinder.getInstance().loadImage(parentMessage.getBody(), _attachmentImage);
            } else if ("location".equals(parentMessage.getType())) {
                MessageMediaBinder.getInstance().loadStaticMap(parentMessage.getBody(), _attachmentImage);
            } else if (isRouteType(parentMessage.getType()) && parentMessage.getRoute()!= null) {
                MessageMediaBinder.getInstance().loadImage(appendMapKey(AccountManager.getInstance().getContext(),parentMessage.getRoute().getStaticImageUrl()), _attachmentImage);
            } else if ("audio".equalsIgnoreCase(parentMessage.getType())) {
                MessageMediaBinder.getInstance()
                        .setMicReplyIcon(_attachmentIcon, _attachmentLayout, isOwnMessage(message));
                _attachmentIcon.setVisibility(View.VISIBLE);
                _attachmentImage.setVisibility(View.GONE);
            } else if ("file".equalsIgnoreCase(parentMessage.getType())) {
                _attachmentIcon.setImageResource(R.drawable.big_file);
                _attachmentIcon.setVisibility(View.VISIBLE);
                _attachmentImage.setVisibility(View.GONE);
            }

            // For every attachment type the body text is replaced by the type name with only its
            // first letter capitalised, so "IMAGE" or "image" both become "Image".
            String category = parentMessage.getType();
            if(!(category == null || category.isEmpty())){

                category = category.substring(0, 1).toUpperCase() + category.substring(1).toLowerCase();
                _parentMsgBody.setText(category);
            }
        }

    }

    // Rebuilds the parent message from the locally stored original message, if its sender is known.
    private void getReadReceiptText(MessageInfo message) {
        if (message == null) {
            return;
        }

        Contact contact = AccountManager.getInstance().getAccountData().getContactById(message.getContactId());

        // When no contact is found, the parent from the reply's payload is kept unchanged.
        if (contact != null) {
            // The rebuilt parent copies type, body, URLs and route from the stored message. Its id
            // is the stored message's remote id, and handleTouch passes that id to
            // scrollToMessage.
            parentMessage = new ParentMessage();
            parentMessage.setTalkerId(contact.getCreatedAt());
            parentMessage.setId(message.getRemoteId());
            parentMessage.setType(message.getType());
            parentMessage.setBody(message.getBody());
            parentMessage.setContentThumbnailUrl(message.getContentThumbnailUrl());
            parentMessage.setContentUrl(message.getContentUrl());
            parentMessage.setRoute(message.getRoute());
        }
    }



    /**
     * Leaves the name and colours untouched when no contact matches the parent's talker id.
     */
    private void bindSender(Context context) {
        Contact contact =AccountManager.getInstance().getAccountData().getContactByTalkerId(parentMessage.getTalkerId());

        if(contact == null) {
            return;
        }

        _parentMsgSenderName.setText(contact.getDisplayName());
        // Media replies get the fab_message background colour; all other replies get 0, which is
        // fully transparent.
        _parentMessageView.setBackgroundColor(shouldShowReadReceipts(message) ? context.getResources().getColor(R.color.fab_message) : 0);

        // Only replies that are not the user's own get recoloured. The avatar colour derived from
        // the contact's hash goes to the bar and the name, non-media replies get gray body text,
        // and the layout background is cleared.
        if (!isOwnMessage(message)) {
            int color = AvatarBinder.avatarColor(context, contact.getAvatarHash());
            _parentVerticalBar.setBackgroundColor(color);
            _parentMsgSenderName.setTextColor(color);
            if (!shouldShowReadReceipts(message)) {
                _parentMsgBody.setTextColor(context.getResources().getColor(R.color.zinc_medium_gray));
            }
            _parentLayout.setBackground(null);
        }
    }

}
