/*
 * Binds a templated card message into a list row: sender, timestamp, avatar, an optional header
 * image, an HTML or plain body, an optional list of actions and a view-more row. bind first hides
 * the optional views and then shows again only the ones this message needs, because the same
 * holder is reused for other messages. Taps on the row, the body and the view-more row all go to
 * openTemplateLink, which opens either the in-app detail screen or an external viewer. Tapping the
 * header image opens the photo viewer, and tapping the avatar opens the sender's profile.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prividor.android.R;
import com.prividor.android.adapters.viewholders.ParentMessageViewHolder;
import com.prividor.android.api.TemplateInfo;
import com.prividor.android.conversation.ConversationFragment;
import com.prividor.android.conversation.MessageCardDetailActivity;
import com.prividor.android.conversation.audio.ActionsAdapter;
import com.prividor.android.photos.MediaDetailArgs;
import com.prividor.android.photos.PhotoDetailActivity;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.MessageInfo;
import app.util.ActivityTransitions;
import app.util.AvatarBinder;
import app.util.HtmlImageGetter;
import app.util.ListViewUtils;
import app.util.RoundedTransformation;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

public class CardViewHolder extends ParentMessageViewHolder {

	@BindView(R.id.list_item_message_timestamp) TextView _textViewTimeStamp;
	@BindView(R.id.message_sender) TextView _textViewSender;
	@BindView(R.id.message_body) TextView _textViewMessageBody;
	@BindView(R.id.message_avatar) TextView _textViewAvatarInitials;
	@BindView(R.id.message_avatar_image) ImageView _imageViewAvatar;
	@BindView(R.id.image_attachment) ImageView _imageViewMessage;
	@BindView(R.id.actions_list) ListView _actionsList;
	@BindView(R.id.layout_view_more) LinearLayout _layoutViewMore;
	@BindView(R.id.message_image_separator) View _messageImageSeparator;
	@BindView(R.id.message_body_separator) View _messageBodySeparator;
	@BindView(R.id.message_card_view) CardView _messageCardView;
	@BindView(R.id.card_image_gradient) View _cardImageGradient;
	@BindView(R.id.card_image_loading_bar) ProgressBar _cardImageLoadingProgress;
	@BindView(R.id.card_image_container) FrameLayout _cardImageContainer;

	@BindView(R.id.message_card_layout) LinearLayout _messageCardLayout;

	/**
	 * Replaced with a new target on every showCardImage call, so each bind gets a target whose
	 * scale type starts at CENTER_CROP again.
	 */
	private ImageTarget imageTarget;

	public CardViewHolder(View view) {
		super(view);
		ButterKnife.bind(this, view);
	}

	/**
	 * Resets the image area and the view-more row to GONE. bind calls this before deciding what to
	 * show, so nothing carries over from the message this recycled holder showed before.
	 */
	private void hideOptionalViews() {
		_cardImageContainer.setVisibility(View.GONE);
		_cardImageGradient.setVisibility(View.GONE);
		_cardImageLoadingProgress.setVisibility(View.GONE);
		_messageImageSeparator.setVisibility(View.GONE);
		_layoutViewMore.setVisibility(View.GONE);
	}

	private void showCardImage() {
		_cardImageContainer.setVisibility(View.VISIBLE);
		_messageImageSeparator.setVisibility(View.VISIBLE);

		imageTarget = new ImageTarget(_imageViewMessage);

		// Disk caching is turned off, so the header image is not stored on disk between loads.
		// dontAnimate shows the result without a fade.
		com.bumptech.glide.DrawableTypeRequest<String> builder = Glide.with(AccountManager.getInstance().getContext()).load(message.getTemplateHeaderImageUrl());
		builder.bitmapTransform(new RoundedTransformation(AccountManager.getInstance().getContext(), 16, 0));
		builder.dontAnimate();
		builder.diskCacheStrategy(DiskCacheStrategy.NONE);
		builder.into(imageTarget);
	}

	/**
	 * Glide target that drives the loading UI. Load start shows the gradient and spinner, success
	 * hides both, failure keeps the gradient and swaps in a tinted refresh icon, and clearing only
	 * hides the spinner.
	 */
	class ImageTarget extends GlideDrawableImageViewTarget {

		ImageView imageView;

		public ImageTarget(ImageView view) {
			super(view);
			imageView = view;
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		@Override
		public void onLoadStarted(Drawable drawable) {
			super.onLoadStarted(drawable);
			_cardImageGradient.setVisibility(View.VISIBLE);
			_cardImageLoadingProgress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadCleared(Drawable drawable) {
			super.onLoadCleared(drawable);
			_cardImageLoadingProgress.setVisibility(View.GONE);
		}

		@Override
		public void onLoadFailed(Exception e, Drawable errorDrawable) {
			super.onLoadFailed(e, errorDrawable);
			_cardImageLoadingProgress.setVisibility(View.GONE);
			_cardImageGradient.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(createErrorDrawable());
			// Centered rather than cropped so the small icon is not scaled up. The scale type
			// stays CENTER until the next showCardImage builds a new target, whose constructor
			// sets CENTER_CROP again.
			imageView.setScaleType(ImageView.ScaleType.CENTER);
		}

		@Override
		public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> transition) {
			super.onResourceReady(resource, transition);
			_cardImageLoadingProgress.setVisibility(View.GONE);
			_cardImageGradient.setVisibility(View.GONE);
		}
	}

	private Drawable createErrorDrawable() {
		Resources resources = _imageViewMessage.getResources();
		// The vector is wrapped so it can be tinted, and mutate() keeps the tint from leaking into
		// other drawables that share the same loaded state.
		Drawable retryIcon = DrawableCompat.wrap(VectorDrawableCompat.create(resources, R.drawable.ic_refresh_white_48dp, null));
		DrawableCompat.setTint(retryIcon.mutate(), ContextCompat.getColor(_imageViewMessage.getContext(), R.color.prividor_lightestGray));
		return retryIcon;
	}

	void openPhotoDetail() {
		// The contact may be missing from the account data, and then the viewer receives an empty
		// display name.
		Contact contact = AccountManager.getInstance().getAccountData().getContactById(message.getContactId());

		// The header image URL is passed for both URL arguments.
		MediaDetailArgs details = new MediaDetailArgs(
				message.getTemplateHeaderImageUrl(),
				message.getTemplateHeaderImageUrl(),
				"image",
				contact != null ? contact.getDisplayName() : "",
				message.getTimestamp());

		Context context = AccountManager.getInstance().getContext();
		Intent intent = new Intent(context, PhotoDetailActivity.class);
		intent.putExtra("PHOTO_DETAILS", details);
		fragment.startActivity(intent);

		ActivityTransitions.growFadeIn(fragment.getActivity());
	}

	@Override
	public void bind(MessageInfo message, boolean isTimeStampVisible, ConversationFragment fragment, boolean isSelected) {
		super.bind(message, isTimeStampVisible, fragment, isSelected);

		// Kept on the holder because click handlers that fire later read message and fragment
		// rather than the bind arguments.
		this.message = message;
		this.fragment = fragment;

		bindDisplayName(_textViewSender);
		bindHtmlText(_textViewTimeStamp, isTimeStampVisible, this.message);

		AvatarBinder.bindAvatar(_textViewAvatarInitials, _imageViewAvatar, this.fragment.getSender(this.message));

		TemplateInfo info = message.getTemplateInfo();

		// Must run before the checks below, which only ever make optional views visible.
		hideOptionalViews();

		if (message.getTemplateHeaderImageUrl() != null) {
			showCardImage();
		}

		if (info != null && info.getHtmlBody() != null) {
			Spanned htmlBody;
			// On API 24 and up the flags put a line break after list items and after lists. Older
			// versions use the overload without flags, with the same image getter.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				htmlBody = Html.fromHtml(
						info.getHtmlBody(),
						Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST,
						new HtmlImageGetter(AccountManager.getInstance().getContext(), _textViewMessageBody),
						null);
			} else {
				//noinspection deprecation
				htmlBody = Html.fromHtml(
						info.getHtmlBody(),
						new HtmlImageGetter(AccountManager.getInstance().getContext(), _textViewMessageBody),
						null);
			}

			// Drop trailing newlines from the parsed HTML body.
			_textViewMessageBody.setText(trimTrailingNewlines(htmlBody));
			// LinkMovementMethod makes the links inside the parsed body respond to taps.
			_textViewMessageBody.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			_textViewMessageBody.setText(message.getBody());
		}

		// Actions show only when the message carries a non-null action collection, and the body
		// separator follows the same rule.
		if (message.getTemplateActions() != null) {
			_actionsList.setVisibility(View.VISIBLE);
			_messageBodySeparator.setVisibility(View.VISIBLE);
			ActionsAdapter adapter = new ActionsAdapter(AccountManager.getInstance().getContext(), message.getTemplateActions(), this.fragment);
			_actionsList.setAdapter(adapter);
			// Sizes the list from its rows, so it has to come after setAdapter.
			ListViewUtils.setListViewHeightBasedOnChildren(_actionsList);
		} else {
			_actionsList.setVisibility(View.GONE);
			_messageBodySeparator.setVisibility(View.GONE);
		}

		// When the template is absent or not clickable, the view-more row keeps the GONE set by
		// hideOptionalViews.
		if (info != null && info.isClickable()) {
			if (info.hasDetailView()) {
				_layoutViewMore.setVisibility(View.VISIBLE);
			} else {
				_layoutViewMore.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Removes newline characters from the end of a CharSequence.
	 */
	private CharSequence trimTrailingNewlines(CharSequence input) {
		// Removes one '\n' from the end on each pass. For example, "Hi\n\n" becomes "Hi" after two
		// passes, and an empty or all-newline input comes back empty. Only '\n' is removed, not
		// spaces or '\r'.
		while (input.length() > 0 && input.charAt(input.length() - 1) == '\n') {
			input = input.subSequence(0, input.length() - 1);
		}

		return input;
	}

	@Override
	public void onSingleTapped(MotionEvent ev) {
		super.onSingleTapped(ev);

		// When the quoted parent message is shown and handleTouch reports the tap as handled, the
		// tap does not also open the template link.
		if (_parentMessageView != null && _parentMessageView.getVisibility() == View.VISIBLE) {
			if (handleTouch(ev)) {
				return;
			}
		}

		openTemplateLink();
	}

	@OnClick(R.id.layout_view_more)
	void loadMoreClicked() {
		openTemplateLink();
	}

	@OnClick(R.id.message_body)
	void messageBodyClicked() {
		openTemplateLink();
	}

	@OnLongClick(R.id.message_body)
	void messageBodyLongClicked() { fragment.showMessageActions(message); }

	@OnClick(R.id.message_avatar_image)
	void onAvatarClicked() {
		fragment.openProfile(fragment.getSender(message));
	}

	@OnClick(R.id.image_attachment)
	void onImageClicked() {
		openPhotoDetail();
	}

	/**
	 * The detail view takes precedence over an external link. A template with neither, or no
	 * template at all, makes the tap do nothing.
	 */
	private void openTemplateLink() {
		TemplateInfo info = message.getTemplateInfo();
		if (info == null) {
			return;
		}

		if (info.hasDetailView()) {
			openDetailView(info.getLink());
		} else if (info.hasExternalTarget() || info.hasExternalLink()) {
			openExternalLink(info.getLink());
		}
	}

	private void openExternalLink(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link));
		fragment.startActivity(intent);
	}

	private void openDetailView(String link) {
		Context context = AccountManager.getInstance().getContext();
		Intent intent = new Intent(context, MessageCardDetailActivity.class);
		// The detail screen receives the template id and the link under these extra keys.
		intent.putExtra("KEY_TEMPLATE_ID", message.getTemplateId());
		intent.putExtra("KEY_EXTERNAL_WEB_URL", link);
		fragment.startActivity(intent);
	}
}
