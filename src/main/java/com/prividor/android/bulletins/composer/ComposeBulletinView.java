/*
 * Lets the user compose or edit a bulletin: title, body, recipients, a call-to-action (CTA) text
 * and URL, and an image or video attachment preview loaded with Glide. Callers drive it through
 * populate and loadAttachmentPreview, and listen to the public RxBinding observables for user
 * input. Its own input handling (CTA warnings, focus scrolling) lives in a CompositeSubscription.
 * That subscription set and the ButterKnife bindings are created in onFinishInflate or on reattach
 * and torn down in onDetachedFromWindow, so populate must run while the view is bound. A single
 * ctaExpanded flag ties together the CTA slide animation, the media-button visibility, the scroll
 * position and the layout-growth focus handling.
 */
package com.prividor.android.bulletins.composer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prividor.android.R;
import com.prividor.android.bulletins.DisplayableSender;
import com.prividor.android.bulletins.composer.autocomplete.RecipientAdapter;
import com.prividor.android.bulletins.composer.autocomplete.RecipientListAutoCompleteView;

import app.core.util.StringUtils;
import app.rx.ApiSubscriber;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * The bound fields below are null after onDetachedFromWindow until onAttachedToWindow binds them
 * again, which is why the delayed runnables check for null.
 */
public class ComposeBulletinView  extends RelativeLayout {

    private static final String LOG_TAG = ComposeBulletinView.class.getSimpleName();

    @BindView(R.id.pageTitle) TextView _pageTitle;
    @BindView(R.id.bulletin_compose_title) EditText _bulletinTitle;
    @BindView(R.id.bulletin_compose_body) EditText _bulletinBody;
    @BindView(R.id.bulletin_recipients_text_view) RecipientListAutoCompleteView _recipientsEditor;
    @BindView(R.id.bulletin_image_attachment) ImageView _bulletinAttachment;
    @BindView(R.id.image_loading_progress_bar) ProgressBar _imageLoadingProgress;
    @BindView(R.id.bulletin_image_remove_btn) AppCompatImageView _removeAttachmentButton;
    @BindView(R.id.bulletin_image_upload_retry_btn) Button _retryUploadButton;
    @BindView(R.id.bulletin_image_fetch_retry_btn) AppCompatImageView _previewFetchRetryButton;
    @BindView(R.id.bulletin_image_preview) FrameLayout _bulletinImagePreview;
    @BindView(R.id.bulletin_attachment_upload_failed) TextView _attachmentUploadFailedText;
    @BindView(R.id.bulletin_compose_title_count) TextView _composeTitleCount;
    @BindView(R.id.bulletin_compose_cta_text_count) TextView _composeCtaTextCount;
    @BindView(R.id.bulletin_compose_body_count) TextView _composeBodyCount;
    @BindView(R.id.toolbar_next_screen_button) AppCompatImageButton _nextButton;
    @BindView(R.id.rootView) ComposeBulletinView _rootView;

    @BindView(R.id.bulletin_compose_primary_section) RelativeLayout _primarySection;
    @BindView(R.id.bulletin_compose_cta_link_section) LinearLayout _ctaLinkSection;
    @BindView(R.id.bulletin_compose_cta_coach) TextView _ctaEditCoach;
    @BindView(R.id.bulletin_image_gradient) View _bulletinImageGradient;
    @BindView(R.id.bulletin_compose_primary_section_scrollview) ScrollView _primarySectionScroller;
    @BindView(R.id.video_play_button) FrameLayout _videoPlayButton;
    @BindView(R.id.bulletin_compose_dummy) View _dummy;

    @BindView(R.id.bulletin_media_button_layout) LinearLayout _bulletinMediaButtonLayout;
    @BindView(R.id.bulletin_cta_button) LinearLayout _bulletinCtaButtonLayout;

    //Cta
    @BindView(R.id.bulletin_compose_cta_text) EditText _ctaText;
    @BindView(R.id.bulletin_compose_cta_preview) TextView _ctaPreview;
    @BindView(R.id.bulletin_compose_cta_preview_description) TextView _ctaPreviewDescription;
    @BindView(R.id.bulletin_compose_cta_section) RelativeLayout _ctaSection;
    @BindView(R.id.bulletin_compose_cta_url) EditText _ctaUrl;
    @BindView(R.id.bulletin_compose_cta_url_warning) TextView _ctaUrlWarning;
    @BindView(R.id.bulletin_compose_cta_expand_button) AppCompatImageButton _ctaExpandButton;
    @BindView(R.id.space_view) View _emptySpaceView;
    @BindView(R.id.button_separator) View _ctaMediaButtonSeparator;

    // header
    @BindView(R.id.toolbar_close_button) AppCompatImageButton _closeButton;

    /**
     * True while the CTA section is shifted down by toggleCtaExpanded. Read by updateCtaState, the
     * focus and click handlers, and onMeasure.
     */
    boolean ctaExpanded = false;

    boolean isEditing = false;

    /**
     * A ColorDrawable with color 0 (fully transparent). It is used as the attachment background
     * when the preview URL is empty.
     */
    private final Drawable placeholderDrawable = new ColorDrawable(0);

    RecipientAdapter autoCompleteAdapter;

    private Unbinder unbinder;
    /**
     * Held so that onDetachedFromWindow can clear the most recent Glide load.
     */
    private com.bumptech.glide.request.target.GlideDrawableImageViewTarget imageTarget;
    /**
     * Null between a detach and the next attach, when a new set is created.
     */
    private CompositeSubscription subscriptions;

    public ComposeBulletinView(Context context) {
        super(context);
    }

    public ComposeBulletinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComposeBulletinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The order matters. CTA fields are filled before observeCtaInput subscribes; RxTextView emits
     * the current text on subscribe, so the URL warning reflects the filled values at once.
     * updateCtaState then picks the preview from those values. Attachment state 1 hides the
     * progress spinner, the retry button and the failure text.
     */
    public void populate(ArrayList<DisplayableSender> recipients, String title,
                         String body, String url,
                         String ctaText, String attachmentUri, String mimeType, boolean isEditMode) {
        isEditing = isEditMode;

        _bulletinTitle.setText(title);
        _bulletinBody.setText(body);

        if (isEditing) {
            // In edit mode the recipients editor is hidden, and the CTA coach text shows only when
            // an existing URL was passed in.
            showEditMode(!StringUtils.isEmpty(url));
        } else {
            showComposeMode(recipients);
        }

        fillCtaFields(url, ctaText);
        bindCtaLinkClicks();
        observeCtaInput();
        updateCtaState();
        loadAttachmentPreview(attachmentUri, mimeType, 1);
        observeFocusChanges();
    }

    /**
     * Rebuilds the recipient tokens 80 ms later: it snapshots the editor's objects, clears its
     * text and adds each object back. It returns early if the view was unbound in the meantime.
     */
    private void refreshRecipients() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_recipientsEditor == null) {
                    return;
                }

                // Copied into a new list so that the addObject calls below cannot change the list
                // being iterated.
                List<DisplayableSender> recipients = new ArrayList<>(_recipientsEditor.getObjects());
                _recipientsEditor.getEditableText().clear();
                for (DisplayableSender recipient : recipients) {
                    _recipientsEditor.addObject(recipient);
                }
            }
        }, 80);
    }

    /**
     * Any change to either CTA field re-evaluates the URL warning. The subscription is tracked so
     * that it ends on detach.
     */
    private void observeCtaInput() {
        Subscription sub = com.jakewharton.rxbinding.widget.RxTextView.textChanges(_ctaText)
                .mergeWith(com.jakewharton.rxbinding.widget.RxTextView.textChanges(_ctaUrl))
                .subscribe(new ApiSubscriber<CharSequence>() {
                    @Override
                    public void onNext(CharSequence charSequence) {
                        updateCtaUrlWarning();
                    }
                });
        subscriptions.add(sub);
    }

    private void showCtaDescription() {
        _ctaPreview.setVisibility(View.GONE);
        _ctaPreviewDescription.setVisibility(View.VISIBLE);
        _ctaPreviewDescription.setText(getResources().getString(R.string.bulletin_composer_cta_link));
    }

    private void hideRecipientsEditor() {
        _recipientsEditor.setVisibility(View.GONE);
    }

    /**
     * Each tap on the CTA link section toggles the section and then scrolls. Expanding scrolls to
     * the body's top so the body stays in view; collapsing scrolls back to 0.
     */
    private void bindCtaLinkClicks() {
        com.jakewharton.rxbinding.view.RxView.clicks(_ctaLinkSection)
                .subscribe(new ApiSubscriber<Void>() {
                    @Override
                    public void onNext(Void aVoid) {
                        toggleCtaExpanded();
                        updateCtaState();
                        int scrollTo = ctaExpanded ? _bulletinBody.getTop() : 0;
                        scrollToY(scrollTo);
                    }
                });
    }

    /**
     * Merges the focus streams of the recipients editor, title and body. The recipients editor
     * also triggers refreshRecipients when it loses focus. Gaining focus scrolls the primary
     * section to the focused child and collapses the CTA if it was expanded.
     */
    private void observeFocusChanges() {
        Subscription sub = Observable.merge(
                com.jakewharton.rxbinding.view.RxView.focusChanges(_recipientsEditor).doOnNext(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean hasFocus) {
                        // handle de-focus of recipients editor
                        if (!hasFocus) {
                            refreshRecipients();
                        }
                    }
                }),
                com.jakewharton.rxbinding.view.RxView.focusChanges(_bulletinTitle),
                com.jakewharton.rxbinding.view.RxView.focusChanges(_bulletinBody)
        ).subscribe(new ApiSubscriber<Boolean>() {
            @Override
            public void onNext(Boolean hasFocus) {
                // Only care about focusing changes
                if (!hasFocus) {
                    return;
                }

                // getFocusedChild returns the direct child of the primary section that holds
                // focus, or null when focus lies outside it. The scroll target is therefore that
                // child's top.
                View view = _primarySection.getFocusedChild();
                if (view == null) {
                    return;
                }

                scrollToY(view.getTop());

                if (ctaExpanded) {
                    toggleCtaExpanded();
                    updateCtaState();
                }
            }
        });
        subscriptions.add(sub);
    }

    /**
     * Moves the CTA section by the input height in pixels and flips the flag afterwards, so the
     * sign comes from the old state. With a height of 120, expanding adds +120 and the next toggle
     * adds -120, returning to the starting offset.
     */
    private void toggleCtaExpanded() {
        float dY = getResources().getDimensionPixelSize(R.dimen.bulletin_composer_cta_input_height);
        if (ctaExpanded) {
            dY *= -1.0F;
            _ctaExpandButton.setVisibility(View.GONE);
            _emptySpaceView.setVisibility(View.GONE);
        } else {
            _ctaExpandButton.setVisibility(View.VISIBLE);
            _emptySpaceView.setVisibility(View.VISIBLE);
        }

        // translationYBy is relative to the current translation, so the position depends on
        // toggles strictly alternating.
        _ctaSection.animate().translationYBy(dY);
        ctaExpanded = !ctaExpanded;
    }

    /**
     * When expanded, the media buttons and separator are hidden and the link description is shown.
     * When collapsed, the preview prefers the CTA text over the URL: text "Buy" with URL "x.com"
     * shows "Buy", and empty text with "x.com" shows "x.com". With both empty it falls back to the
     * description.
     */
    private void updateCtaState() {
        if (ctaExpanded) {
            _bulletinMediaButtonLayout.setVisibility(View.GONE);
            _ctaMediaButtonSeparator.setVisibility(View.GONE);
        } else {
            _bulletinMediaButtonLayout.setVisibility(View.VISIBLE);
            _ctaMediaButtonSeparator.setVisibility(View.VISIBLE);
        }

        if (ctaExpanded) {
            showCtaDescription();
            return;
        }

        String url = _ctaUrl.getText().toString();
        String text = _ctaText.getText().toString();

        if (!StringUtils.isEmpty(url) || !StringUtils.isEmpty(text)) {
            showCtaPreview(!StringUtils.isEmpty(text) ? text : url);
        } else {
            showCtaDescription();
            _bulletinMediaButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Warns only when CTA text exists without a URL. INVISIBLE rather than GONE keeps the
     * warning's space in the layout so nothing shifts.
     */
    private void updateCtaUrlWarning() {
        if (_ctaText.getText().length() > 0 &&
                _ctaUrl.getText().length() == 0) {
            _ctaUrlWarning.setVisibility(View.VISIBLE);
        } else {
            _ctaUrlWarning.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * These public streams wrap the view's widgets for the caller. RxBinding observables must be
     * subscribed on the main thread.
     */
    public Observable<CharSequence> ctaUrlChanges() {
        return com.jakewharton.rxbinding.widget.RxTextView.textChanges(_ctaUrl);
    }

    public Observable<Void> mediaButtonClicks() {
        return com.jakewharton.rxbinding.view.RxView.clicks(_bulletinMediaButtonLayout);
    }

    public Observable<Void> nextButtonClicks() {
        return com.jakewharton.rxbinding.view.RxView.clicks(_nextButton);
    }

    public Observable<Void> previewRetryClicks() {
        return com.jakewharton.rxbinding.view.RxView.clicks(_previewFetchRetryButton);
    }

    public Observable<ArrayList<DisplayableSender>> recipientSelections() {
        return _recipientsEditor.observeRecipients();
    }

    public Observable<Void> removeAttachmentClicks() {
        return com.jakewharton.rxbinding.view.RxView.clicks(_removeAttachmentButton);
    }

    /**
     * The title counter updates only while the returned stream is subscribed, once per emission,
     * starting with the current text.
     */
    public Observable<CharSequence> titleChanges() {
        return com.jakewharton.rxbinding.widget.RxTextView.textChanges(_bulletinTitle).doOnNext(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                setTitleCount(charSequence.length());
            }
        });
    }

    public Observable<Void> uploadRetryClicks() {
        return com.jakewharton.rxbinding.view.RxView.clicks(_retryUploadButton);
    }

    /**
     * Tapping the CTA button moves focus into the URL field.
     */
    @OnClick(R.id.bulletin_cta_button)
    public void onCtaUrlClick() {
        _ctaUrl.requestFocusFromTouch();
    }

    /**
     * The Glide target is cleared before unbinding, while its views are still bound. Unbinding
     * nulls the fields, and the subscriptions are ended so that no handler touches the unbound
     * views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        com.bumptech.glide.request.target.GlideDrawableImageViewTarget target = imageTarget;
        if (target != null) {
            com.bumptech.glide.Glide.clear(target);
        }
        unbinder.unbind();
        unbinder = null;
        subscriptions.unsubscribe();
        // Cleared to null so that a reattach binds the views and recreates it.
        subscriptions = null;
    }

    /**
     * Rebinds only after a detach has nulled the unbinder. The first attach after inflation keeps
     * the binding made in onFinishInflate.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
            subscriptions = new CompositeSubscription();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Subscriptions are created only if absent, so an existing set is not replaced.
        unbinder = ButterKnife.bind(this);
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
    }

    /**
     * When the root's last laid-out height is positive but below its new measured height, and the
     * CTA is collapsed, focus moves to the dummy view. For example, growing from 1200 to 1800
     * moves focus; the first pass, with height 0, does nothing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int currentHeight = _rootView.getHeight();
        int measuredHeight = _rootView.getMeasuredHeight();

        if (!ctaExpanded && currentHeight > 0 && currentHeight < measuredHeight) {
            _dummy.requestFocus();
        }
    }

    /**
     * Shows "length of 300" through the count string; beyond the limit it turns red. 301 is red,
     * and 300 stays gray.
     */
    public void setBodyCount(int length) {
        _composeBodyCount.setText(getContext().getString(R.string.bulletin_composer_charactor_count, length, 300));
        if (length > 300) {
            _composeBodyCount.setTextColor(getResources().getColor(R.color.warning_red));
        } else {
            _composeBodyCount.setTextColor(getResources().getColor(R.color.prividor_mediumDarkGray));
        }
    }

    /**
     * Same pattern as setBodyCount with a limit of 30.
     */
    public void setCTATextCount(int length) {
        _composeCtaTextCount.setText(getContext().getString(R.string.bulletin_composer_charactor_count, length, 30));
        if (length > 30) {
            _composeCtaTextCount.setTextColor(getResources().getColor(R.color.warning_red));
        } else {
            _composeCtaTextCount.setTextColor(getResources().getColor(R.color.prividor_mediumDarkGray));
        }
    }

    public void setNextButtonEnabled(boolean enabled) {
        _nextButton.setEnabled(enabled);
    }

    /**
     * Same pattern with a limit of 30. titleChanges calls it for every emission.
     */
    public void setTitleCount(int length) {
        _composeTitleCount.setText(getContext().getString(R.string.bulletin_composer_charactor_count, length, 30));
        if (length > 30) {
            _composeTitleCount.setTextColor(getResources().getColor(R.color.warning_red));
        } else {
            _composeTitleCount.setTextColor(getResources().getColor(R.color.prividor_mediumDarkGray));
        }
    }

    //TODO: Consider converting attachmentState into an enum
    private void updateAttachmentState(int attachmentState) {
        _attachmentUploadFailedText.setVisibility(View.INVISIBLE);
        _retryUploadButton.setVisibility(View.GONE);
        _imageLoadingProgress.setVisibility(View.GONE);
        switch (attachmentState) {
            case 0:
                _imageLoadingProgress.setVisibility(View.VISIBLE);
                break;
            case 2:
                _bulletinImageGradient.setVisibility(View.VISIBLE);
                _retryUploadButton.setVisibility(View.VISIBLE);
                _attachmentUploadFailedText.setVisibility(View.VISIBLE);
                break;
        }
    }

    public Observable<Void> closeClicks() {
        return com.jakewharton.rxbinding.view.RxView.clicks(_closeButton);
    }

    public Observable<CharSequence> ctaTextChanges() {
        return com.jakewharton.rxbinding.widget.RxTextView.textChanges(_ctaText).doOnNext(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                setCTATextCount(charSequence.length());
            }
        });
    }

    public Observable<CharSequence> bodyChanges() {
        return com.jakewharton.rxbinding.widget.RxTextView.textChanges(_bulletinBody).doOnNext(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                setBodyCount(charSequence.length());
            }
        });
    }

    /**
     * Shows the recipients editor filled with the given senders, sets the compose title and hides
     * the CTA coach.
     */
    private void showComposeMode(ArrayList<DisplayableSender> senderList) {
        setupRecipientsEditor(senderList);
        _pageTitle.setText(getResources().getString(R.string.bulletin_composer_title));
        _ctaEditCoach.setVisibility(View.INVISIBLE);
    }

    private void showEditMode(boolean hasCta) {
        hideRecipientsEditor();
        _pageTitle.setText(getResources().getString(R.string.bulletin_composer_title_edit));
        _ctaEditCoach.setVisibility(hasCta ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Null or empty values leave the field's current text untouched instead of clearing it.
     */
    private void fillCtaFields(String ctaUrl, String ctaText){
        if (!StringUtils.isEmpty(ctaUrl)) {
            _ctaUrl.setText(ctaUrl);
        }
        if (!StringUtils.isEmpty(ctaText)) {
            _ctaText.setText(ctaText);
        }
    }

    private void showCtaPreview(String ctaUrl) {
        _ctaPreview.setVisibility(View.VISIBLE);
        _ctaPreviewDescription.setVisibility(View.GONE);
        _ctaPreview.setText(ctaUrl);
    }

    /**
     * A null URL hides the whole preview. An empty URL shows the preview with the transparent
     * placeholder and starts no load. Any other URL is loaded into a new target whose callbacks
     * set the spinner, gradient, retry, remove and play-button overlays. attachmentState is
     * captured for onResourceReady.
     */
    public void loadAttachmentPreview(final String url, final String mimeType, final int attachmentState) {
        updateAttachmentState(attachmentState);
        if(url == null) {
            _bulletinImagePreview.setVisibility(View.GONE);
            return;
        }

        _bulletinImagePreview.setVisibility(View.VISIBLE);
        _previewFetchRetryButton.setVisibility(View.GONE);
        if (url.isEmpty()) {
            if (_bulletinAttachment != null) {
                _bulletinAttachment.setBackground(placeholderDrawable);
            }
            return;
        }

        imageTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(_bulletinAttachment) {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                super.onLoadStarted(placeholder);

                _imageLoadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadCleared(Drawable errorDrawable) {
                super.onLoadCleared(errorDrawable);

                // Guarded because the views may already be unbound when the load is cleared.
                if (_imageLoadingProgress != null) {
                    _imageLoadingProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                Log.d(LOG_TAG, "Image load failed", e);

                _imageLoadingProgress.setVisibility(View.GONE);
                _videoPlayButton.setVisibility(View.GONE);
                _bulletinImageGradient.setVisibility(View.VISIBLE);
                _previewFetchRetryButton.setVisibility(View.VISIBLE);
                _removeAttachmentButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                // In state 0 the image is dimmed to alpha 100 of 255 and the spinner stays visible
                // over it. The alpha is set before super displays the drawable.
                if (attachmentState == 0) {
                    resource.setAlpha(100);
                    _imageLoadingProgress.setVisibility(View.VISIBLE);
                } else {
                    _imageLoadingProgress.setVisibility(View.GONE);
                }
                super.onResourceReady(resource, glideAnimation);
                _bulletinImageGradient.setVisibility(View.GONE);
                _previewFetchRetryButton.setVisibility(View.GONE);
                _removeAttachmentButton.setVisibility(View.VISIBLE);

                // Show play button to indicate the user that they can play the video.
                if(mimeType != null && mimeType.startsWith("video")) {
                    _videoPlayButton.setVisibility(View.VISIBLE);
                } else {
                    _videoPlayButton.setVisibility(View.GONE);
                }
            }
        };


        // Loaded without a crossfade, and with nothing read from or written to Glide's disk cache.
        com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(getContext())
                .load(url);
        request.dontAnimate();
        request.diskCacheStrategy(DiskCacheStrategy.NONE);
        request.into(imageTarget);
    }

    public Observable<Void> attachmentClicks() {
        return com.jakewharton.rxbinding.view.RxView.clicks(_bulletinAttachment);
    }

    /**
     * Runs 80 ms later and does nothing if the scroll view has been unbound by then.
     */
    private void scrollToY(final int y) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_primarySectionScroller == null) {
                    return;
                }
                _primarySectionScroller.scrollTo(0, y);
            }
        }, 80);
    }

    /**
     * The adapter starts with an empty list. When senders are given, they are passed to
     * setExcludedRecipients and each is added as a token with duplicates disallowed. A null list
     * leaves the editor visible but empty.
     */
    private void setupRecipientsEditor(ArrayList<DisplayableSender> senderList) {
        _recipientsEditor.setVisibility(View.VISIBLE);
        _recipientsEditor.allowDuplicates(false);
        _recipientsEditor.setPrefix(getResources().getString(R.string.bulletin_recipients_prefix));

        autoCompleteAdapter = new RecipientAdapter(getContext(), new ArrayList<DisplayableSender>());

        if (senderList != null) {
            autoCompleteAdapter.setExcludedRecipients(senderList);
            for (DisplayableSender recipient : senderList) {
                _recipientsEditor.addObject(recipient);
            }
        }

        _recipientsEditor.setAdapter(autoCompleteAdapter);
    }
}
