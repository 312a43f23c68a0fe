/*
 * Binds the keyboard fragment's view fields to the views of an inflated layout and routes button
 * clicks to the fragment's handler methods. The constructor looks each view up by resource id,
 * checks its type, assigns it to the matching fragment field and attaches debounced click
 * listeners, keeping its own references to the clickable views. unbind must then be called once:
 * it clears every field the constructor set on the fragment and removes the listeners, and a
 * second call throws. A missing required view makes the constructor fail with the quoted
 * description naming the field or method.
 */
package com.prividor.android.conversation.keyboard;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class KeyboardFragment_ViewBinding implements Unbinder {
    /**
     * Null once unbind has run; unbind uses that to detect a repeated call.
     */
    private KeyboardFragment target;

    /**
     * Clickable views are held here separately so unbind can remove their listeners after the
     * fragment's fields are nulled.
     */
    private View viewFrameLayoutSendButton;

    private View viewSendButton;

    private View viewThumbButton;

    private View viewTypingButton;

    private View viewCameraButton;

    private View viewGalleryButton;

    private View viewFilesButton;

    private View viewMicrophoneButton;

    private View viewLocationButton;

    private View viewReplyCloseButton;

    public KeyboardFragment_ViewBinding(final KeyboardFragment target, View source) {
        this.target = target;

        // Reused for each view that gets both a field and a click handler.
        View view;
        // findRequiredView throws when the id is not found under source, using the quoted text to
        // name the field in the message.
        target._replyBarAndIcons = Utils.findRequiredView(source, R.id.reply_bar, "field '_replyBarAndIcons'");
        target._replyBarAndIconsTouchDelegate = Utils.findRequiredView(source, R.id.view_touch_delegate, "field '_replyBarAndIconsTouchDelegate'");
        // The AsType form also checks the view's class and fails with the same description when it
        // does not match.
        target._linearLayoutRootView = Utils.findRequiredViewAsType(source, R.id.keyboard_layout_root, "field '_linearLayoutRootView'", LinearLayout.class);
        target._newMessageToastContainer = Utils.findRequiredViewAsType(source, R.id.new_message_toast_container, "field '_newMessageToastContainer'", FrameLayout.class);
        target._newMessageToast = Utils.findRequiredViewAsType(source, R.id.new_message_toast, "field '_newMessageToast'", NewMessageToastView.class);
        target._newMessageToastLabel = Utils.findRequiredViewAsType(source, R.id.new_message_toast_label, "field '_newMessageToastLabel'", TextView.class);
        target._relativeLayoutMessageInputContainer = Utils.findRequiredViewAsType(source, R.id.messageInputBarContainer, "field '_relativeLayoutMessageInputContainer'", RelativeLayout.class);
        target._replyBarDropshadow = Utils.findRequiredView(source, R.id.replyBarDropShadow, "field '_replyBarDropshadow'");
        // The view is looked up once and then cast, so the fragment field and the click listener
        // refer to the same view.
        view = Utils.findRequiredView(source, R.id.frameLayout_send_button, "field '_frameLayoutSendButton' and method 'onClickSendButton'");
        target._frameLayoutSendButton = Utils.castView(view, R.id.frameLayout_send_button, "field '_frameLayoutSendButton'", FrameLayout.class);
        viewFrameLayoutSendButton = view;
        // The debouncing listener drops a click that follows another before the debounce resets,
        // so a quick double tap does not call the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSendButton();
            }
        });
        // The reply bar send button is a second route to onClickSendButton.
        view = Utils.findRequiredView(source, R.id.replyBarSendButton, "field '_sendButton' and method 'onClickSendButton'");
        target._sendButton = Utils.castView(view, R.id.replyBarSendButton, "field '_sendButton'", AppCompatImageButton.class);
        viewSendButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSendButton();
            }
        });
        // No view is passed to the handler, so a thumb tap reaches the fragment as the same call
        // as the send buttons.
        view = Utils.findRequiredView(source, R.id.replyBarThumbButton, "field '_thumbButton' and method 'onClickSendButton'");
        target._thumbButton = Utils.castView(view, R.id.replyBarThumbButton, "field '_thumbButton'", AppCompatImageButton.class);
        viewThumbButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSendButton();
            }
        });
        // Bound as ConversationEditText, so a layout that puts a plain EditText under this id
        // fails the type check.
        target._messageEditText = Utils.findRequiredViewAsType(source, R.id.replyBarEditText, "field '_messageEditText'", ConversationEditText.class);
        target._linearLayoutKeyboardOptions = Utils.findRequiredViewAsType(source, R.id.keyboard_options_bar, "field '_linearLayoutKeyboardOptions'", LinearLayout.class);
        // This and the following option buttons each call their own handler on the fragment.
        view = Utils.findRequiredView(source, R.id.imageButton_keyboard_typing, "field '_imageButtonKeyboardTyping' and method 'onClickImageButtonTyping'");
        target._imageButtonKeyboardTyping = Utils.castView(view, R.id.imageButton_keyboard_typing, "field '_imageButtonKeyboardTyping'", AppCompatImageButton.class);
        viewTypingButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickImageButtonTyping();
            }
        });
        view = Utils.findRequiredView(source, R.id.imageButton_keyboard_camera, "field '_imageButtonKeyboardCamera' and method 'onClickImageButtonCamera'");
        target._imageButtonKeyboardCamera = Utils.castView(view, R.id.imageButton_keyboard_camera, "field '_imageButtonKeyboardCamera'", AppCompatImageButton.class);
        viewCameraButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickImageButtonCamera();
            }
        });
        view = Utils.findRequiredView(source, R.id.imageButton_keyboard_gallery, "field '_imageButtonKeyboardGallery' and method 'onClickImageButtonGallery'");
        target._imageButtonKeyboardGallery = Utils.castView(view, R.id.imageButton_keyboard_gallery, "field '_imageButtonKeyboardGallery'", AppCompatImageButton.class);
        viewGalleryButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickImageButtonGallery();
            }
        });
        view = Utils.findRequiredView(source, R.id.imageButton_keyboard_files, "field '_imageButtonKeyboardFiles' and method 'onClickImageButtonFiles'");
        target._imageButtonKeyboardFiles = Utils.castView(view, R.id.imageButton_keyboard_files, "field '_imageButtonKeyboardFiles'", AppCompatImageButton.class);
        viewFilesButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickImageButtonFiles();
            }
        });
        view = Utils.findRequiredView(source, R.id.imageButton_keyboard_microphone, "field '_imageButtonKeyboardMicrophone' and method 'onClickImageButtonMicrophone'");
        target._imageButtonKeyboardMicrophone = Utils.castView(view, R.id.imageButton_keyboard_microphone, "field '_imageButtonKeyboardMicrophone'", AppCompatImageButton.class);
        viewMicrophoneButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickImageButtonMicrophone();
            }
        });
        view = Utils.findRequiredView(source, R.id.imageButton_keyboard_location, "field '_imageButtonKeyboardLocation' and method 'onClickImageButtonLocation'");
        target._imageButtonKeyboardLocation = Utils.castView(view, R.id.imageButton_keyboard_location, "field '_imageButtonKeyboardLocation'", AppCompatImageButton.class);
        viewLocationButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickImageButtonLocation();
            }
        });
        // Views from here to the vertical bar are bound without click handlers.
        target._spaceBelowKeyboard = Utils.findRequiredViewAsType(source, R.id.space_below_keyboard, "field '_spaceBelowKeyboard'", Space.class);
        target._typingIndicatorText = Utils.findRequiredViewAsType(source, R.id.typing_indicator_text_view, "field '_typingIndicatorText'", TextView.class);
        target._typingIndicatorLayout = Utils.findRequiredViewAsType(source, R.id.typing_indicator_layout, "field '_typingIndicatorLayout'", LinearLayout.class);
        target._botReplyListView = Utils.findRequiredViewAsType(source, R.id.lv_bot_reply, "field '_botReplyListView'", RecyclerView.class);
        target._parentMessageView = Utils.findRequiredViewAsType(source, R.id.parent_message_view, "field '_parentMessageView'", LinearLayout.class);
        // Optional lookups leave the field null when the layout lacks the id, so these three
        // fields can be null while bound.
        target._parentMessageBody = Utils.findOptionalViewAsType(source, R.id.parent_message_body, "field '_parentMessageBody'", TextView.class);
        target._parentMessageSenderName = Utils.findOptionalViewAsType(source, R.id.parent_message_sender_name, "field '_parentMessageSenderName'", TextView.class);
        target._attachmentIcon = Utils.findOptionalViewAsType(source, R.id.parent_msg_attachment_icon, "field '_attachmentIcon'", ImageView.class);
        // Unlike the optional views around it, the attachment image and its card must be present.
        target._attachmentImage = Utils.findRequiredViewAsType(source, R.id.parent_msg_attachment_image, "field '_attachmentImage'", ImageView.class);
        target._attachmentLayout = Utils.findRequiredViewAsType(source, R.id.parent_msg_attachment, "field '_attachmentLayout'", CardView.class);
        // A plain findViewById with no presence or type check; the field is null if the id is
        // absent.
        target._verticalBar = source.findViewById(R.id.vertical_bar);
        // The close button gets only a listener, not a fragment field, so viewReplyCloseButton is
        // its only reference here.
        view = Utils.findRequiredView(source, R.id.replyViewCloseButton, "method 'onClickReplyClose'");
        viewReplyCloseButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickReplyClose();
            }
        });
    }

    @Override
    public void unbind() {
        // Kept in a local so the fragment can still be cleared after the field is nulled.
        KeyboardFragment target = this.target;
        // Fails fast on a second unbind.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so the binding itself no longer points at the fragment.
        this.target = null;

        // Nulling these drops the fragment's references to the bound layout's views.
        target._replyBarAndIcons = null;
        target._replyBarAndIconsTouchDelegate = null;
        target._linearLayoutRootView = null;
        target._newMessageToastContainer = null;
        target._newMessageToast = null;
        target._newMessageToastLabel = null;
        target._relativeLayoutMessageInputContainer = null;
        target._replyBarDropshadow = null;
        target._frameLayoutSendButton = null;
        target._sendButton = null;
        target._thumbButton = null;
        target._messageEditText = null;
        target._linearLayoutKeyboardOptions = null;
        target._imageButtonKeyboardTyping = null;
        target._imageButtonKeyboardCamera = null;
        target._imageButtonKeyboardGallery = null;
        target._imageButtonKeyboardFiles = null;
        target._imageButtonKeyboardMicrophone = null;
        target._imageButtonKeyboardLocation = null;
        target._spaceBelowKeyboard = null;
        target._typingIndicatorText = null;
        target._typingIndicatorLayout = null;
        target._botReplyListView = null;
        target._parentMessageView = null;
        target._parentMessageBody = null;
        target._parentMessageSenderName = null;
        target._attachmentIcon = null;
        target._attachmentImage = null;
        target._attachmentLayout = null;
        target._verticalBar = null;

        // Removing each listener also drops the view's reference to the anonymous listener, which
        // holds the fragment.
        viewFrameLayoutSendButton.setOnClickListener(null);
        viewFrameLayoutSendButton = null;
        viewSendButton.setOnClickListener(null);
        viewSendButton = null;
        viewThumbButton.setOnClickListener(null);
        viewThumbButton = null;
        viewTypingButton.setOnClickListener(null);
        viewTypingButton = null;
        viewCameraButton.setOnClickListener(null);
        viewCameraButton = null;
        viewGalleryButton.setOnClickListener(null);
        viewGalleryButton = null;
        viewFilesButton.setOnClickListener(null);
        viewFilesButton = null;
        viewMicrophoneButton.setOnClickListener(null);
        viewMicrophoneButton = null;
        viewLocationButton.setOnClickListener(null);
        viewLocationButton = null;
        viewReplyCloseButton.setOnClickListener(null);
        viewReplyCloseButton = null;
    }
}
