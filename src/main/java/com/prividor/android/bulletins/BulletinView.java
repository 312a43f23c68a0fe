/*
 * Renders one BulletinInfo into a layout of bound child views. bind fills the title, sender, body,
 * sent time, call-to-action, attachment preview and a read-more link, and shows or hides each
 * section depending on whether its data is empty. Title and body get spans from search-highlight
 * pairs of start and length. The preview is fetched with Glide into a custom target whose
 * callbacks toggle a spinner, a gradient and the play or file buttons; on failure they swap in a
 * refresh icon that reruns bindPreview. Tapping a loaded preview opens a photo, video or content
 * detail screen chosen by attachment type.
 */
package com.prividor.android.bulletins;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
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
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prividor.android.R;
import com.prividor.android.files.ContentDetailActivity;
import com.prividor.android.photos.MediaDetailArgs;
import com.prividor.android.photos.PhotoDetailActivity;
import com.prividor.android.photos.VideoDetailActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.model2.BulletinInfo;
import app.core.util.StringUtils;
import app.util.AvatarBinder;
import app.util.TimeFormats;

import java.util.List;

public class BulletinView extends LinearLayout {
    public static final String TAG = BulletinView.class.getName();

    @BindView(R.id.bulletin_dialog_title)
    RelativeLayout _titleSection;
    @BindView(R.id.bulletin_dialog_title_text)
    TextView _titleText;
    @BindView(R.id.bulletin_dialog_title_close_button)
    AppCompatImageView _titleCloseButton;

    @BindView(R.id.bulletin_dialog_sender_avatar)
    RelativeLayout _senderAvatar;
    @BindView(R.id.bulletin_dialog_sender_avatar_image)
    ImageView _senderAvatarImage;
    @BindView(R.id.bulletin_dialog_sender_name)
    TextView _senderName;
    @BindView(R.id.bulletin_dialog_sender_close_button)
    AppCompatImageView _senderCloseButton;

    @BindView(R.id.bulletin_dialog_body)
    TextView _bodyText;
    @BindView(R.id.bulletin_sent_at)
    TextView _sentText;
    @BindView(R.id.bulletin_dialog_cta_section)
    LinearLayout _ctaSection;

    @BindView(R.id.bulletin_dialog_cta_button)
    Button _ctaButton;
    @BindView(R.id.bulletin_dialog_cta_button_divider)
    View _ctaButtonDivider;
    @BindView(R.id.bulletin_image_attachment)
    ImageView _imageAttachment;

    @BindView(R.id.video_play_button)
    FrameLayout _videoPlayButton;
    @BindView(R.id.file_search_button)
    FrameLayout _fileSearchButton;
    @BindView(R.id.bulletin_preview_container)
    FrameLayout _bulletinPreviewContainer;
    @BindView(R.id.attachment_card_view)
    CardView _previewCardView;
    @BindView(R.id.bulletin_image_gradient)
    View _bulletinImageGradient;
    @BindView(R.id.image_loading_progress_bar)
    ProgressBar _imageLoadingProgress;
    @BindView(R.id.bulletin_read_more)
    TextView _readMore;

    /**
     * Glide target for the current preview load. A new one is created on every bindPreview that
     * goes to Glide, so its callbacks always refer to the bulletin passed to that call.
     */
    private com.bumptech.glide.request.target.GlideDrawableImageViewTarget imageTarget;
    /**
     * Scale type the attachment image had right after inflation. bindPreview restores it because a
     * failed load switches the image to CENTER for the refresh icon.
     */
    private ImageView.ScaleType defaultImageScaleType;
    String ctaUrl;
    long bulletinId;
    Context context;

    public BulletinView(Context context) {
        super(context);
        this.context = context;
    }

    public BulletinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BulletinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills every annotated field from the inflated children. The fields are null before this
        // point, so bind and the scale-type read below must not run earlier.
        ButterKnife.bind(this);
        defaultImageScaleType = _imageAttachment.getScaleType();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Each helper sets its section's visibility in both branches, so a reused view does not keep a
     * section shown from an earlier bulletin. bindPreview may start an asynchronous load whose
     * callbacks change views after bind returns.
     */
    public void bind(BulletinInfo bulletin) {
        bindTitle(bulletin);
        bindSender(bulletin.getSenderName(), bulletin.getSenderAvatarUrl());
        bindBody(bulletin);
        bindSentAt(bulletin.getTimestamp(), bulletin.getStatus());
        bindCta(bulletin.getCtaDisplayText(), bulletin.getCtaUrl());
        bindPreview(bulletin);
        ctaUrl = bulletin.getCtaUrl();
        bulletinId = bulletin.getRemoteId();
        bindReadMore(bulletin);
    }

    private void bindTitle(BulletinInfo bulletin) {
        // With no title, the title bar is hidden and the close button in the sender row is shown;
        // with a title, that sender-row button is hidden instead.
        if (StringUtils.isEmpty(bulletin.getTitle())) {
            _titleSection.setVisibility(GONE);
            _senderCloseButton.setVisibility(VISIBLE);
        } else {
            _titleSection.setVisibility(VISIBLE);
            _senderCloseButton.setVisibility(GONE);
            _titleText.setText(buildTitleText(bulletin));
        }
    }

    private void bindSender(String senderName, String avatarUrl) {
        _senderName.setText(senderName);
        // The avatar block is removed from layout with GONE when there is no URL, so no stale
        // image from a previous bulletin stays visible.
        if (StringUtils.isEmpty(avatarUrl)) {
            _senderAvatar.setVisibility(GONE);
        } else {
            _senderAvatar.setVisibility(VISIBLE);
            AvatarBinder.loadImage(_senderAvatarImage, avatarUrl, 24, null);
        }
    }

    private void bindBody(BulletinInfo bulletin) {
        if (StringUtils.isEmpty(bulletin.getBody())) {
            _bodyText.setVisibility(GONE);
        } else {
            _bodyText.setVisibility(VISIBLE);
            _bodyText.setText(buildBodyText(bulletin));
            // LinkMovementMethod lets link spans in the body respond to taps; it is set only when
            // the body is shown.
            _bodyText.setMovementMethod(new LinkMovementMethod());
        }
    }

    private void bindReadMore(BulletinInfo bulletin) {
        if (bulletin.isTruncated()) {
            _readMore.setVisibility(VISIBLE);
            // The listener captures this bulletin and is replaced on each bind of a truncated
            // bulletin. It opens the full view by remote id and detail id, then records the
            // analytics view event.
            _readMore.setOnClickListener(view -> {
                Context context1 = view.getContext();
                context1.startActivity(BulletinFullViewActivity.createIntent(context1, bulletin.getRemoteId(), bulletin.getDetailId()));
                AnalyticsEvents.trackBulletinView(bulletin.getRemoteId());
            });
        } else {
            _readMore.setVisibility(GONE);
        }
    }

    /**
     * Each highlight entry is a pair of start and length: for example, [4, 3] on a 10-character
     * title spans characters 4 up to 7, exclusive. Each inner list must hold at least two values.
     * The first out-of-range pair is reported to Crashlytics and ends processing: earlier spans
     * stay and later ones are not applied.
     */
    private SpannableStringBuilder buildTitleText(final BulletinInfo bulletin) {
        SpannableStringBuilder sb = new SpannableStringBuilder(bulletin.getTitle());
        if (bulletin.getSearchHighlights() == null) return sb;

        List<List<Integer>> highlightTitleIndices = bulletin.getSearchHighlights().getTitle();
        if (highlightTitleIndices != null && highlightTitleIndices.size() > 0) {
            for (int i = 0; i < highlightTitleIndices.size(); i++) {
                int startIndex = highlightTitleIndices.get(i).get(0);
                int size = highlightTitleIndices.get(i).get(1);
                int endIndex = startIndex + size;

                // The end may equal the text length because span ends are exclusive. Start 8 with
                // length 2 on a 10-character title passes, while start 9 with length 2 is
                // reported. A negative end also catches a start plus length that overflows int.
                if (startIndex < 0 || endIndex < 0 || endIndex < startIndex || endIndex > sb.length()) {
                    FirebaseCrashlytics.getInstance().recordException(new IndexOutOfBoundsException("Search highlight indices out of bounds startIndex= " + startIndex + "endIndex= " + endIndex + "text " + sb));
                    return sb;
                }
                // The colour is resolved from AccountManager's context, not from this view's
                // context.
                int color = ContextCompat.getColor(AccountManager.getInstance().getContext(),
                        R.color.prividor_blue_transparent);

                BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(color);
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the highlight from growing when text is inserted
                // at either edge.
                sb.setSpan(backgroundColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return sb;
    }

    /**
     * Uses the same start-and-length pairs and bounds rule as the title, but takes them from the
     * body highlights and draws bold text instead of a background colour.
     */
    private SpannableStringBuilder buildBodyText(BulletinInfo bulletin) {
        SpannableStringBuilder sb = new SpannableStringBuilder(bulletin.getBody());
        if (bulletin.getSearchHighlights() == null) return sb;
        List<List<Integer>> highlightBodyIndices = bulletin.getSearchHighlights().getBody();
        if (highlightBodyIndices != null && highlightBodyIndices.size() > 0) {
            for (int i = 0; i < highlightBodyIndices.size(); i++) {
                int startIndex = highlightBodyIndices.get(i).get(0);
                int size = highlightBodyIndices.get(i).get(1);
                int endIndex = startIndex + size;
                if (startIndex < 0 || endIndex < 0 || endIndex < startIndex || endIndex > sb.length()) {
                    FirebaseCrashlytics.getInstance().recordException(new IndexOutOfBoundsException("Search highlight indices out of bounds startIndex= " + startIndex + "endIndex= " + endIndex + "text " + sb));
                    return sb;
                }
                sb.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    private void bindSentAt(long timestamp, String status) {
        // How the timestamp and status combine into text is up to TimeFormats; this view only
        // displays the result.
        String timeText = TimeFormats.formatStatusTime(getContext(), timestamp, status);
        _sentText.setText(timeText);
    }

    private void bindCta(String ctaDisplayText, String ctaUrl) {
        // The call-to-action depends on the URL, not the label. With a URL but no label, the URL
        // itself becomes the button text on a single line.
        if (StringUtils.isEmpty(ctaUrl)) {
            _ctaSection.setVisibility(GONE);
            _ctaButtonDivider.setVisibility(GONE);
        } else {
            _ctaButtonDivider.setVisibility(VISIBLE);
            _ctaSection.setVisibility(VISIBLE);
            if (StringUtils.isEmpty(ctaDisplayText)) {
                _ctaButton.setMaxLines(1);
                ctaDisplayText = ctaUrl;
            }
            _ctaButton.setText(ctaDisplayText);
        }
    }

    /**
     * Picks the detail screen by checking image, then video, then document; any other type leaves
     * the tap doing nothing. Images fall back to the content URL when there is no attachment URL,
     * videos pass the attachment URL as is, and documents open by attachment name.
     */
    final void setImageClicklistener(final BulletinInfo info) {
        _imageAttachment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (info.isImage()) {
                    String url = info.getAttachmentUrl() != null ? info.getAttachmentUrl() : info.getContentUrl();
                    MediaDetailArgs mediaDetailArgs =
                            new MediaDetailArgs(info.getPreviewUrl(),
                                    url,
                                    info.getMimeType(),
                                    info.getSenderName(),
                                    info.getTimestamp());
                    Intent intent = PhotoDetailActivity.createIntent(getContext(), mediaDetailArgs);
                    getContext().startActivity(intent);
                } else if (info.isVideo()) {
                    MediaDetailArgs mediaDetailArgs =
                            new MediaDetailArgs(info.getPreviewUrl(),
                                    info.getAttachmentUrl(),
                                    info.getMimeType(),
                                    info.getSenderName(),
                                    info.getTimestamp());
                    Intent intent = VideoDetailActivity.createIntentForDetails(getContext(), mediaDetailArgs);
                    getContext().startActivity(intent);
                } else if (info.isDocument()) {
                    final Intent intent = ContentDetailActivity.createIntentForUrl(getContext(), info.getAttachmentName());
                    getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Builds the refresh icon shown after a failed preview load. The vector is wrapped for tinting
     * and mutated, so the light-gray tint does not spread to other drawables loaded from the same
     * resource.
     */
    final Drawable getRefreshDrawable() {
        Drawable refreshDrawable = DrawableCompat.wrap(
                androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(_imageAttachment.getResources(),
                        R.drawable.ic_refresh_white_48dp, null));

        Drawable normalDrawable = refreshDrawable.mutate();
        DrawableCompat.setTint(normalDrawable, ContextCompat.getColor(
                _imageAttachment.getContext(), R.color.prividor_lightestGray));
        return refreshDrawable;
    }

    /**
     * Hides all preview parts first, so a rebound or retried view starts from one state, and
     * returns when there is nothing to preview. A document without a thumbnail gets a static file
     * icon and its click listener at once. Anything else goes to Glide, and the detail listener is
     * attached only in onResourceReady.
     */
    private void bindPreview(final BulletinInfo info) {
        hidePreviewViews();

        if (!info.isPreviewable()) return;
        _bulletinPreviewContainer.setVisibility(View.VISIBLE);
        // Undoes the CENTER scale type left by a previous failed load.
        if (defaultImageScaleType != null)
            _imageAttachment.setScaleType(defaultImageScaleType);

        // Only a null thumbnail URL selects the file icon; an empty string still goes through
        // Glide.
        if (info.isDocument() && info.getThumbnailUrl() == null) {
            _imageAttachment.setImageResource(R.drawable.big_file);
            _fileSearchButton.setVisibility(View.VISIBLE);
            setImageClicklistener(info);
        } else {
            imageTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(_imageAttachment) {
                @Override
                public void onLoadStarted(Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                    // The spinner and gradient show during loading. After a failure the gradient
                    // stays visible; only a successful load hides it.
                    _imageLoadingProgress.setVisibility(View.VISIBLE);
                    _bulletinImageGradient.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadCleared(Drawable errorDrawable) {
                    super.onLoadCleared(errorDrawable);
                    // A cleared request hides the spinner but leaves the gradient as it was.
                    _imageLoadingProgress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    _imageLoadingProgress.setVisibility(View.GONE);
                    _bulletinImageGradient.setVisibility(View.VISIBLE);

                    if ((info.isVideo() && _videoPlayButton != null) || (
                            info.isDocument() && _fileSearchButton != null)) {
                        // Passing false hides the play or file overlay, since the image behind it
                        // failed.
                        updatePlayAndFileButtons(info, false);
                    }

                    // Show a refresh icon; tapping it loads the preview again
                    _imageAttachment.setImageDrawable(getRefreshDrawable());
                    _imageAttachment.setScaleType(ImageView.ScaleType.CENTER);
                    // Replaces any detail listener: a tap now reruns the whole bindPreview with
                    // the same bulletin. That hides the preview parts and starts a new request.
                    _imageAttachment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            bindPreview(info);
                        }
                    });
                }

                @Override
                public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                    super.onResourceReady(resource, glideAnimation);

                    _imageLoadingProgress.setVisibility(View.GONE);
                    _bulletinImageGradient.setVisibility(View.GONE);

                    if ((info.isVideo() && _videoPlayButton != null) || (
                            info.isDocument() && _fileSearchButton != null)) {
                        // The play or file overlay appears only once an image is visible under it.
                        updatePlayAndFileButtons(info, true);
                    }

                    // Setting the detail listener here also replaces the retry listener from an
                    // earlier failed attempt.
                    setImageClicklistener(info);
                }
            };

            String previewUrl = info.getPreviewUrl();

            // Use the preview URL if one is present, otherwise the content URL
            if (StringUtils.isEmpty(previewUrl))
                previewUrl = info.getContentUrl();

            com.bumptech.glide.DrawableTypeRequest<String> glideRequest = com.bumptech.glide.Glide.with(getContext()).load(previewUrl);
            glideRequest.dontAnimate();
            // DiskCacheStrategy.NONE stores nothing on disk, so a repeat load that misses Glide's
            // memory cache fetches from the URL again.
            glideRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
            glideRequest.into(imageTarget);

            // bind calls bindCta before bindPreview, so this hide overrides the divider bindCta
            // may have shown whenever a Glide preview is used.
            _ctaButtonDivider.setVisibility(View.GONE);
            // Corners are square when a call-to-action follows the card and rounded otherwise.
            if (!StringUtils.isEmpty(info.getCtaUrl()))
                _previewCardView.setRadius(0);
            else
                _previewCardView.setRadius(getCardRadius());
        }
    }

    /**
     * Converts 8 dp to pixels with the system display density. For example, densityDpi 480 gives
     * 480 / 160 = 3.0, and 3.0 × 8 rounds to 24 px. The density comes from Resources.getSystem,
     * not from this view's resources.
     */
    private float getCardRadius() {
        float logicalDensity = Resources.getSystem().getDisplayMetrics().densityDpi / 160.f;
        return Math.round(logicalDensity * 8);
    }

    /**
     * Every view is null-checked, so this does nothing for views that are not bound.
     */
    private void hidePreviewViews() {
        if (_bulletinPreviewContainer != null)
            _bulletinPreviewContainer.setVisibility(View.GONE);
        if (_videoPlayButton != null)
            _videoPlayButton.setVisibility(View.GONE);
        if (_fileSearchButton != null)
            _fileSearchButton.setVisibility(View.GONE);
        if (_bulletinImageGradient != null)
            _bulletinImageGradient.setVisibility(View.GONE);
        if (_imageLoadingProgress != null)
            _imageLoadingProgress.setVisibility(View.GONE);
    }

    /**
     * Shows at most one overlay: the button that matches the type follows show, the other is
     * always hidden, and types other than video or document hide both. Unlike its callers, this
     * method does not null-check the buttons.
     */
    protected void updatePlayAndFileButtons(BulletinInfo info, boolean show) {
        if (info.isVideo()) {
            _videoPlayButton.setVisibility(show ? View.VISIBLE : View.GONE);
            _fileSearchButton.setVisibility(View.GONE);
        } else if (info.isDocument()) {
            _fileSearchButton.setVisibility(show ? View.VISIBLE : View.GONE);
            _videoPlayButton.setVisibility(View.GONE);
        } else {
            _fileSearchButton.setVisibility(View.GONE);
            _videoPlayButton.setVisibility(View.GONE);
        }
    }
}
