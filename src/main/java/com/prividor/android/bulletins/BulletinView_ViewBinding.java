/*
 * Connects BulletinView's annotated fields to views found inside a source view, and later
 * disconnects them. The constructor looks up each id in the source and casts the view to the
 * field's declared type; a missing view or a mismatched type makes the lookup fail, and the quoted
 * field name appears in the error text. unbind nulls the stored target and every field, and
 * calling it a second time throws IllegalStateException.
 */
package com.prividor.android.bulletins;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class BulletinView_ViewBinding implements Unbinder {
    /**
     * The view whose fields were set. It becomes null in unbind, which is how a repeated unbind is
     * detected.
     */
    private BulletinView target;

    /**
     * source is the view searched for each id; when a view binds itself, target and source are the
     * same object.
     */
    public BulletinView_ViewBinding(BulletinView target, View source) {
        this.target = target;

        target._titleSection = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_title, "field '_titleSection'", RelativeLayout.class);
        target._titleText = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_title_text, "field '_titleText'", TextView.class);
        target._titleCloseButton = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_title_close_button, "field '_titleCloseButton'", AppCompatImageView.class);
        target._senderAvatar = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_sender_avatar, "field '_senderAvatar'", RelativeLayout.class);
        target._senderAvatarImage = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_sender_avatar_image, "field '_senderAvatarImage'", ImageView.class);
        target._senderName = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_sender_name, "field '_senderName'", TextView.class);
        target._senderCloseButton = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_sender_close_button, "field '_senderCloseButton'", AppCompatImageView.class);
        target._bodyText = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_body, "field '_bodyText'", TextView.class);
        target._sentText = Utils.findRequiredViewAsType(source, R.id.bulletin_sent_at, "field '_sentText'", TextView.class);
        target._ctaSection = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_cta_section, "field '_ctaSection'", LinearLayout.class);
        target._ctaButton = Utils.findRequiredViewAsType(source, R.id.bulletin_dialog_cta_button, "field '_ctaButton'", Button.class);
        // The divider and gradient fields are plain View, so they use findRequiredView with no
        // cast.
        target._ctaButtonDivider = Utils.findRequiredView(source, R.id.bulletin_dialog_cta_button_divider, "field '_ctaButtonDivider'");
        target._imageAttachment = Utils.findRequiredViewAsType(source, R.id.bulletin_image_attachment, "field '_imageAttachment'", ImageView.class);
        target._videoPlayButton = Utils.findRequiredViewAsType(source, R.id.video_play_button, "field '_videoPlayButton'", FrameLayout.class);
        target._fileSearchButton = Utils.findRequiredViewAsType(source, R.id.file_search_button, "field '_fileSearchButton'", FrameLayout.class);
        target._bulletinPreviewContainer = Utils.findRequiredViewAsType(source, R.id.bulletin_preview_container, "field '_bulletinPreviewContainer'", FrameLayout.class);
        target._previewCardView = Utils.findRequiredViewAsType(source, R.id.attachment_card_view, "field '_previewCardView'", CardView.class);
        target._bulletinImageGradient = Utils.findRequiredView(source, R.id.bulletin_image_gradient, "field '_bulletinImageGradient'");
        target._imageLoadingProgress = Utils.findRequiredViewAsType(source, R.id.image_loading_progress_bar, "field '_imageLoadingProgress'", ProgressBar.class);
        target._readMore = Utils.findRequiredViewAsType(source, R.id.bulletin_read_more, "field '_readMore'", TextView.class);
    }

    @Override
    public void unbind() {
        BulletinView target = this.target;
        // The target reference is cleared before its fields, so the check fails on any second
        // call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        // Once these fields are nulled, BulletinView methods that use them without a null check
        // throw NullPointerException, so bind must not run on an unbound view.
        target._titleSection = null;
        target._titleText = null;
        target._titleCloseButton = null;
        target._senderAvatar = null;
        target._senderAvatarImage = null;
        target._senderName = null;
        target._senderCloseButton = null;
        target._bodyText = null;
        target._sentText = null;
        target._ctaSection = null;
        target._ctaButton = null;
        target._ctaButtonDivider = null;
        target._imageAttachment = null;
        target._videoPlayButton = null;
        target._fileSearchButton = null;
        target._bulletinPreviewContainer = null;
        target._previewCardView = null;
        target._bulletinImageGradient = null;
        target._imageLoadingProgress = null;
        target._readMore = null;
    }
}
