/*
 * Connects a ComposeBulletinView to its layout by looking up each required child view in source
 * and writing it into the view's fields. It also attaches a click listener to the CTA URL section
 * that calls onCtaUrlClick. unbind undoes both: it nulls every field it set and removes that
 * listener, and it may run only once per binding.
 */
package com.prividor.android.bulletins.composer;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.bulletins.composer.autocomplete.RecipientListAutoCompleteView;

public class ComposeBulletinView_ViewBinding implements Unbinder {
  /**
   * The view whose fields are filled in; it is set to null by unbind, which also marks the binding
   * as used up.
   */
  private ComposeBulletinView target;

  /**
   * Kept only so that unbind can remove the click listener it attached.
   */
  private View ctaUrlSectionView;

  /**
   * The fields are assigned directly, so they must be visible from this package. Every lookup is
   * required: if an id is missing from source, or the view has the wrong type, the library throws
   * an exception naming the field in the quoted text, and binding stops there.
   */
  public ComposeBulletinView_ViewBinding(final ComposeBulletinView target, View source) {
    this.target = target;

    target._rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field '_rootView'", ComposeBulletinView.class);
    target._closeButton = Utils.findRequiredViewAsType(source, R.id.toolbar_close_button, "field '_closeButton'", AppCompatImageButton.class);
    target._pageTitle = Utils.findRequiredViewAsType(source, R.id.pageTitle, "field '_pageTitle'", TextView.class);
    target._nextButton = Utils.findRequiredViewAsType(source, R.id.toolbar_next_screen_button, "field '_nextButton'", AppCompatImageButton.class);
    target._primarySectionScroller = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_primary_section_scrollview, "field '_primarySectionScroller'", ScrollView.class);
    target._primarySection = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_primary_section, "field '_primarySection'", RelativeLayout.class);
    // These few views are looked up without a type, so the matching fields are used as plain View
    // and any layout element type is accepted.
    target._dummy = Utils.findRequiredView(source, R.id.bulletin_compose_dummy, "field '_dummy'");
    target._recipientsEditor = Utils.findRequiredViewAsType(source, R.id.bulletin_recipients_text_view, "field '_recipientsEditor'", RecipientListAutoCompleteView.class);
    target._bulletinTitle = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_title, "field '_bulletinTitle'", EditText.class);
    target._bulletinBody = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_body, "field '_bulletinBody'", EditText.class);
    target._composeTitleCount = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_title_count, "field '_composeTitleCount'", TextView.class);
    target._composeBodyCount = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_body_count, "field '_composeBodyCount'", TextView.class);
    target._composeCtaTextCount = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_cta_text_count, "field '_composeCtaTextCount'", TextView.class);
    target._ctaPreviewDescription = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_cta_preview_description, "field '_ctaPreviewDescription'", TextView.class);
    target._ctaPreview = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_cta_preview, "field '_ctaPreview'", TextView.class);
    target._ctaExpandButton = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_cta_expand_button, "field '_ctaExpandButton'", AppCompatImageButton.class);
    target._ctaSection = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_cta_section, "field '_ctaSection'", RelativeLayout.class);
    target._ctaLinkSection = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_cta_link_section, "field '_ctaLinkSection'", LinearLayout.class);
    target._ctaUrl = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_cta_url, "field '_ctaUrl'", EditText.class);
    target._ctaText = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_cta_text, "field '_ctaText'", EditText.class);
    target._ctaUrlWarning = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_cta_url_warning, "field '_ctaUrlWarning'", TextView.class);
    target._ctaEditCoach = Utils.findRequiredViewAsType(source, R.id.bulletin_compose_cta_coach, "field '_ctaEditCoach'", TextView.class);
    target._bulletinAttachment = Utils.findRequiredViewAsType(source, R.id.bulletin_image_attachment, "field '_bulletinAttachment'", ImageView.class);
    target._bulletinMediaButtonLayout = Utils.findRequiredViewAsType(source, R.id.bulletin_media_button_layout, "field '_bulletinMediaButtonLayout'", LinearLayout.class);
    target._bulletinImagePreview = Utils.findRequiredViewAsType(source, R.id.bulletin_image_preview, "field '_bulletinImagePreview'", FrameLayout.class);
    target._ctaMediaButtonSeparator = Utils.findRequiredView(source, R.id.button_separator, "field '_ctaMediaButtonSeparator'");
    target._bulletinImageGradient = Utils.findRequiredView(source, R.id.bulletin_image_gradient, "field '_bulletinImageGradient'");
    target._bulletinCtaButtonLayout = Utils.findRequiredViewAsType(source, R.id.bulletin_cta_button, "field '_bulletinCtaButtonLayout'", LinearLayout.class);
    target._emptySpaceView = Utils.findRequiredView(source, R.id.space_view, "field '_emptySpaceView'");
    target._imageLoadingProgress = Utils.findRequiredViewAsType(source, R.id.image_loading_progress_bar, "field '_imageLoadingProgress'", ProgressBar.class);
    target._retryUploadButton = Utils.findRequiredViewAsType(source, R.id.bulletin_image_upload_retry_btn, "field '_retryUploadButton'", Button.class);
    target._removeAttachmentButton = Utils.findRequiredViewAsType(source, R.id.bulletin_image_remove_btn, "field '_removeAttachmentButton'", AppCompatImageView.class);
    target._previewFetchRetryButton = Utils.findRequiredViewAsType(source, R.id.bulletin_image_fetch_retry_btn, "field '_previewFetchRetryButton'", AppCompatImageView.class);
    target._videoPlayButton = Utils.findRequiredViewAsType(source, R.id.video_play_button, "field '_videoPlayButton'", FrameLayout.class);
    target._attachmentUploadFailedText = Utils.findRequiredViewAsType(source, R.id.bulletin_attachment_upload_failed, "field '_attachmentUploadFailedText'", TextView.class);
    // The quoted text names the handler method instead of a field, so an error for a missing
    // section view points at onCtaUrlClick.
    View view = Utils.findRequiredView(source, R.id.bulletin_compose_cta_url_section, "method 'onCtaUrlClick'");
    ctaUrlSectionView = view;
    // The debouncing listener ignores further clicks until the main thread re-enables it, and this
    // is shared by every such listener, so a quick double tap calls onCtaUrlClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCtaUrlClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field cleared first, so a second unbind call throws
    // instead of nulling fields that have already been cleared.
    ComposeBulletinView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the view's references to its children; the target must not touch
    // these fields after unbind.
    target._rootView = null;
    target._closeButton = null;
    target._pageTitle = null;
    target._nextButton = null;
    target._primarySectionScroller = null;
    target._primarySection = null;
    target._dummy = null;
    target._recipientsEditor = null;
    target._bulletinTitle = null;
    target._bulletinBody = null;
    target._composeTitleCount = null;
    target._composeBodyCount = null;
    target._composeCtaTextCount = null;
    target._ctaPreviewDescription = null;
    target._ctaPreview = null;
    target._ctaExpandButton = null;
    target._ctaSection = null;
    target._ctaLinkSection = null;
    target._ctaUrl = null;
    target._ctaText = null;
    target._ctaUrlWarning = null;
    target._ctaEditCoach = null;
    target._bulletinAttachment = null;
    target._bulletinMediaButtonLayout = null;
    target._bulletinImagePreview = null;
    target._ctaMediaButtonSeparator = null;
    target._bulletinImageGradient = null;
    target._bulletinCtaButtonLayout = null;
    target._emptySpaceView = null;
    target._imageLoadingProgress = null;
    target._retryUploadButton = null;
    target._removeAttachmentButton = null;
    target._previewFetchRetryButton = null;
    target._videoPlayButton = null;
    target._attachmentUploadFailedText = null;

    // The listener captures target, so it is detached here and the section view no longer keeps
    // the old target reachable.
    ctaUrlSectionView.setOnClickListener(null);
    ctaUrlSectionView = null;
  }
}
