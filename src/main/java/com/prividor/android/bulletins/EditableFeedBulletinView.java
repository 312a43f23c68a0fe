/*
 * Adds details buttons, an expired indicator and its own image preview on top of the feed bulletin
 * view. bind runs the parent binding first, then stores the bulletin and hides the preview parts.
 * It shows a details button only for an unexpired bulletin and the expired bar otherwise, then
 * loads an image preview and calls showFullBody. bulletinClicks merges taps from both details
 * buttons into a stream that emits the bulletin last bound.
 */
package com.prividor.android.bulletins;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.BindView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prividor.android.R;
import com.prividor.android.photos.MediaDetailArgs;
import com.prividor.android.photos.PhotoDetailActivity;

import app.model2.BulletinInfo;
import app.core.util.StringUtils;

import rx.Observable;

/**
 * Adds details buttons and an expired indicator to the `FeedBulletinView`.
 */
public class EditableFeedBulletinView extends FeedBulletinView {

    @BindView(R.id.bulletin_dialog_sender_details_button)
    AppCompatImageButton _senderDetailsButton;
    @BindView(R.id.bulletin_dialog_title_details_button)
    AppCompatImageButton _titleDetailsButton;
    @BindView(R.id.bulletin_is_expired)
    LinearLayout _expiredIndicator;
    /**
     * Bound to the same id as the parent's attachment field; the image preview in this class loads
     * into this field.
     */
    @BindView(R.id.bulletin_image_attachment)
    ImageView _imageAttachment;

    /**
     * The last bound bulletin. The visibility helpers and bulletinClicks read it when they run, so
     * a tap reports whatever was bound most recently.
     */
    private BulletinInfo bulletin;

    public EditableFeedBulletinView(Context context) {
        super(context);
    }

    public EditableFeedBulletinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditableFeedBulletinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bind(BulletinInfo bulletin) {
        super.bind(bulletin);

        this.bulletin = bulletin;
        // Runs after the parent binding, so preview parts the parent showed are hidden again
        // before this class's own image load below.
        hidePreviewViews();
        bindDetailsButtons();
        updateExpiredIndicator();
        // Load image preview
        loadImagePreview(bulletin);
        showFullBody();
    }

    private void loadImagePreview(final BulletinInfo info) {
        // Loads only for image bulletins that have at least one attachment and a non-null MIME
        // type; otherwise the image view keeps its current content and listener.
        if (info.getAttachments() != null && info.getAttachments().size() > 0
                && info.getMimeType() != null && info.isImage()) {
            com.bumptech.glide.DrawableRequestBuilder<String> glideRequest = com.bumptech.glide.Glide.with(getContext())
                    .load(info.getPreviewUrl());
            glideRequest.dontAnimate();
            // As in the parent preview, nothing is cached on disk, so a repeat load that misses
            // the memory cache fetches the URL again.
            glideRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
            glideRequest.into(_imageAttachment);

            _imageAttachment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaDetailArgs mediaDetailArgs =
                            new MediaDetailArgs(info.getPreviewUrl(),
                                    info.getAttachmentUrl(),
                                    info.getMimeType(),
                                    info.getSenderName(),
                                    info.getTimestamp());

                    Intent intent = PhotoDetailActivity.createIntent(getContext(), mediaDetailArgs);
                    getContext().startActivity(intent);
                }
            });
        }
    }

    private void bindDetailsButtons() {
        // An expired bulletin gets neither details button, only the expired bar set by
        // updateExpiredIndicator.
        if (bulletin.isUnexpired()) {
            showDetailsButtons();
        } else {
            hideDetailsButtons();
        }
    }

    private void updateExpiredIndicator() {
        if (bulletin.isUnexpired()) {
            _expiredIndicator.setVisibility(GONE);
        } else {
            _expiredIndicator.setVisibility(VISIBLE);
        }
    }

    private void hideDetailsButtons() {
        _titleDetailsButton.setVisibility(GONE);
        _senderDetailsButton.setVisibility(GONE);
    }

    /**
     * Exactly one button shows for an unexpired bulletin: the title button when there is a title,
     * otherwise the sender button.
     */
    private void showDetailsButtons() {
        if (!StringUtils.isEmpty(bulletin.getTitle())) {
            _titleDetailsButton.setVisibility(VISIBLE);
            _senderDetailsButton.setVisibility(GONE);
        } else {
            _titleDetailsButton.setVisibility(GONE);
            _senderDetailsButton.setVisibility(VISIBLE);
        }
    }

    private Observable<Void> senderDetailsClicks() {
        return com.jakewharton.rxbinding.view.RxView.clicks(_senderDetailsButton);
    }

    private Observable<Void> titleDetailsClicks() {
        return com.jakewharton.rxbinding.view.RxView.clicks(_titleDetailsButton);
    }

    /**
     * The bulletin field is read at each click, not at subscription. Until bind has run, the
     * mapped value is null.
     */
    public Observable<BulletinInfo> bulletinClicks() {
        return titleDetailsClicks()
                .mergeWith(senderDetailsClicks())
                .map(unused -> bulletin);
    }
}
