/*
 * Binds one conversation message row and interprets gestures on it, and provides shared helpers
 * for media loading and static map URLs. The fragment passed to bind is stored and holds all
 * conversation state, so every helper reads contacts, counts and selection from it; bind must
 * therefore run before any helper or gesture callback. Gestures arrive through a
 * SwipeTouchListener set on the whole row and are forwarded to the fragment. Media loads go
 * through Glide with a custom target that switches the progress bar, bubble overlay, play button
 * and retry click on each load event. The static helpers build map image URLs and choose a zoom
 * level from a location's span.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.util.DisplayUtils;
import app.util.SwipeTouchListener;
import app.util.TimeFormats;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prividor.android.R;
import com.prividor.android.api.Location;
import com.prividor.android.conversation.ConversationFragment;
import com.prividor.android.photos.CropTransformation;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;

/**
 * Subclasses implement bind for a concrete row layout and call the protected helpers from it.
 */
public abstract class ConversationViewHolder extends RecyclerView.ViewHolder implements SwipeTouchListener.SwipeCallback {
    protected MessageInfo message;
    protected ConversationFragment fragment;
    protected final View rootView;
    protected SwipeTouchListener touchHandler;
    /**
     * Last horizontal offset reported by the swipe listener, used as the start value of the
     * snap-back animation.
     */
    int swipeOffset = 0;
    /**
     * Set when a TextView long press fires, so that the matching finger lift can be consumed.
     */
    protected boolean longPressed = false;


    /**
     * The SwipeTouchListener on the whole row receives raw touches and calls back the
     * SwipeCallback methods below.
     */
    public ConversationViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        touchHandler = new SwipeTouchListener(AccountManager.getInstance().getContext(), this);

        itemView.setOnTouchListener(touchHandler);
    }


    /**
     * Implementations must assign message and fragment, because every helper and gesture callback
     * dereferences them.
     */
    public abstract void bind(MessageInfo info, boolean showAuthor, ConversationFragment fragment, boolean isSelected);


    protected Contact getContact() {
        return fragment.getContactForMessage(message);
    }

    /**
     * Returns the conversation shown by the fragment
     * @return The conversation
     */
    protected ConversationInfo getReceiptState() {
        return fragment.getConversation();
    }

    @Override
    public void onLongPressed() {
        fragment.handleMessageLongPress(message);
    }

    @Override
    public void onDoubleTapped() {
        fragment.onDoubleTap();
    }

    /**
     * dx is the current offset and finish tells whether the gesture is still counted as a swipe.
     */
    @Override
    public void onSwiped(int dx, boolean finish) {
        animateSwipe(dx, finish);
    }

    @Override
    public void onSingleTapped(MotionEvent event) {

    }

    private void animateSwipe(int dx, boolean finish) {
        if (!finish) {
            // Swipe is reset
            ObjectAnimator animX = ObjectAnimator.ofFloat(this.itemView, "translationX", swipeOffset, 0);
            animX.setDuration(700);

            AnimatorSet set = new AnimatorSet();
            set.play(animX);
            set.start();
            // The fragment is notified on the same step that animates the row back to its rest
            // position.
            fragment.onMessageSwiped(message);
        }

        // Stored after the animation is created, so a snap-back starts from the previous offset
        // and not from this dx.
        swipeOffset = dx;
    }

    /**
     * A busy conversation with more than 150 messages never shows receipts. Otherwise only plain
     * text that is not a status message, thumbs-up, emoji-only or email messages qualify.
     */
    private boolean shouldShowReadReceipts(MessageInfo info) {
        // Only show read receipts in small conversations
        if (fragment.getMessageCount() > 150) {
            return false;
        } else if (info.isText() && !info.isStatus()) {
            return true;
        } else if (info.isThumbsUp()) {
            return true;
        } else if (info.isEmojiOnly()) {
            return true;
        } else if (info.isEmail()) {
            return true;
        }

        return false;
    }

    /**
     * Bind a textview for showing HTML text
     * @param tv The text view target
     */
    protected void bindHtmlText(final TextView tv, boolean expanded, MessageInfo message) {
        if (tv == null) {
            return;
        }

        // When expanded, the view shows the message time with HTML formatting applied.
        if (expanded) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(Html.fromHtml(TimeFormats.formatMessageTime(AccountManager.getInstance().getContext(), message.getTimestamp(), true)));

            // The measured height is only known after layout, so a global layout listener reports
            // it to the fragment while the list is at scroll offset 0.
            if (fragment.getScrollOffset() == 0) {
                tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so it runs once. The offset is checked
                        // again because the list may have scrolled before layout finished.
                        removeLayoutListener(tv, this);
                        if (fragment.getScrollOffset() == 0) {
                            fragment.setListHeight(tv.getMeasuredHeight());
                        }
                    }
                });
            }
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    protected void bindTimeText(TextView tv, boolean expanded, MessageInfo message) {
        if (tv == null) {
            return;
        }
        final long editedAt = message.getEditedAt();
        // A zero or negative edit time means the message was never edited, so the label stays
        // hidden in that case and whenever the row is collapsed.
        if (editedAt <= 0 || !expanded) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(TimeFormats.formatEditedLabel(AccountManager.getInstance().getContext(), editedAt));
        }
    }

    public void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Formats and sets the text for a file name
     *
     * @param tv       The filename text view
     */
    protected void bindFileName(TextView tv, boolean isFocused, MessageInfo message) {

        Context context = AccountManager.getInstance().getContext();
        if (tv == null) {
            return;
        }
        String contentName = message.getContentName();
        // A focused row shows the raw content name, which may be null, with no sender wording.
        if(isFocused){
            tv.setText(contentName);
            return;
        }
        // With no content name, the sender's display name fills the sent-file string. An empty
        // string is used when no contact is found.
        if (contentName == null) {
            Contact contact = fragment.getContactForMessage(message);
            if (contact != null) {
                contentName = context.getString(R.string.notification_sent_file, contact.getDisplayName());
            } else {
                contentName = "";
            }
        } else {
            contentName = context.getString(R.string.message_file_sender_contentName, contentName);
        }
        tv.setText(contentName);
    }


    /**
     * Call this after the progress visibility has been set, because for videos and files the
     * bubble is shown only while the progress bar is hidden.
     */
    protected void updateBubbleState(FrameLayout bubbleLayout, ProgressBar progress) {
        if (message.isVideo() || message.isFile()) {
            bubbleLayout.setVisibility(progress.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            // Pending, failed and delivered media are dimmed to half opacity. Images always hide
            // the bubble.
            bubbleLayout.setAlpha(message.isPending() || message.isFailed() || message.isDelivered() ? 0.5f : 1.0f);
        } else if (message.isImage()) {
            bubbleLayout.setVisibility(View.GONE);
        }
    }

    protected boolean isLastMessage(MessageInfo message) {
        // Compares by reference with the fragment's last list item, so an equal but separate
        // MessageInfo object does not count as last.
        return fragment.getMessageAt(fragment.getMessageListSize() - 1) == message;
    }


    private String getReadReceiptText(MessageInfo messageInfo) {
        // One-to-one conversations get the plain seen label without names.
        if (fragment.getConversationModel().isOneToOne()) {
            return getString(R.string.conversation_read_receipt_seen);
        }

        List<Long> readReceipts = messageInfo.getReadReceipts();
        // diff counts those who have not read the message. Example: a count of 10 and 9 receipts
        // on an own message gives 10-9-1 = 0, so everyone is shown. On another person's message
        // one more is subtracted, so 8 receipts also give 0.
        int diff = fragment.getMessageCount() - readReceipts.size() - 1;
        if (!isOwnMessage(messageInfo)) {
            diff--;
        }

        if (diff == 0) {
            return getString(R.string.conversation_read_receipt_seen_by_everyone);
        } else if (readReceipts.size() == 1) {
            return getString(R.string.conversation_read_receipt_seen_by, joinNames(readReceipts));
        } else if (readReceipts.size() == 2 || readReceipts.size() == 3) {
            return getString(R.string.conversation_read_receipt_seen_by, joinNames(readReceipts));
        } else if (diff == 1 && messageInfo.getUnreadReceipts().size() > 0) {
            return getString(R.string.conversation_read_receipt_seen_by_everyone_except, joinNames(messageInfo.getUnreadReceipts()));
        } else if (diff == 2 && messageInfo.getUnreadReceipts().size() > 1) {
            return getString(R.string.conversation_read_receipt_seen_by_everyone_except, joinNames(messageInfo.getUnreadReceipts()));
        } else if (isLastMessage(messageInfo) && fragment.getSelectedMessageId() != messageInfo.getLocalId()) {
            return getString(R.string.conversation_read_receipt_seen_by_n,
                    getNameForUser(readReceipts.get(0)), getNameForUser(readReceipts.get(1)), readReceipts.size() - 2);
        } else {
            return getString(R.string.conversation_read_receipt_seen_by, joinNames(readReceipts));
        }
    }


    protected void loadMedia(final MessageInfo message, final ImageView view, final FrameLayout bubbleLayout, final ProgressBar progress, final View playButton) {
        loadImageInto(message, message.getDisplayUrl(), view, bubbleLayout, progress, playButton);
    }

    protected void loadImageInto(final MessageInfo msg, final String url, final ImageView view, final FrameLayout bubbleLayout, final ProgressBar progress, final View playButton) {
        // Clears any image, play button and bubble left over from the row's previous binding
        // before the new request starts.
        view.setImageResource(android.R.color.transparent);
        playButton.setVisibility(View.GONE);
        if (bubbleLayout != null) {
            bubbleLayout.setVisibility(View.GONE);
        }

        com.bumptech.glide.request.target.GlideDrawableImageViewTarget targ = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(view) {
            @Override
            public void onLoadStarted(Drawable placeholder) {
                super.onLoadStarted(placeholder);
                // While loading, only the progress bar shows.
                progress.setVisibility(View.VISIBLE);
                if (bubbleLayout != null) {
                    bubbleLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                super.onLoadCleared(placeholder);
                progress.setVisibility(View.GONE);
                if (bubbleLayout != null) {
                    updateBubbleState(bubbleLayout, progress);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                progress.setVisibility(View.GONE);
                if (bubbleLayout != null) {
                    updateBubbleState(bubbleLayout, progress);
                }
                // Videos and files get no retry. Other media swap in a tinted refresh icon that
                // reloads the same URL when tapped.
                if (msg.isVideo() || msg.isFile()) {
                    clearClickListeners(view);
                } else {
                    // Setup image as a retry button with an error
                    Drawable drawable = VectorDrawableCompat.create(view.getResources(), R.drawable.ic_refresh_white_48dp, null);

                    // The drawable is wrapped and mutated so the tint does not change other users
                    // of the same resource.
                    drawable = DrawableCompat.wrap(drawable);
                    drawable.mutate();
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(view.getContext(), R.color.prividor_lightestGray));

                    view.setImageDrawable(drawable);
                    view.setScaleType(ImageView.ScaleType.CENTER);

                    setupImageClick(view, url, bubbleLayout, progress, playButton);
                }
            }

            @Override
            public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> transition) {
                super.onResourceReady(resource, transition);
                progress.setVisibility(View.GONE);
                if (bubbleLayout != null) {
                    updateBubbleState(bubbleLayout, progress);
                }
                // On success the play button is shown and retry clicks are removed.
                playButton.setVisibility(View.VISIBLE);
                // We got the image, no need for image click listeners
                clearClickListeners(view);
            }
        };

        // Apply a transform for files
        if (msg.isFile()) {
            // File previews are cropped from the top to MessageInfo's max dimension by thumbnail
            // size. Neither branch caches on disk.
            Glide.with(fragment.getActivity())
                    .load(url)
                    .transform(new CropTransformation(Glide.get(fragment.getActivity()).getBitmapPool(), MessageInfo.getMaxDimension(), MessageInfo.getThumbnailSize(), CropTransformation.CropPosition.TOP))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(targ);
        } else {
            // Non-file media load without Glide's fade, so a recycled row switches image at once.
            Glide.with(fragment.getActivity())
                    .load(url)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(targ);
        }
    }

    /**
     * Setup click to allow to user to retry loading the image
     *
     * @param view        The thumbnail view
     * @param url         The url to reload
     * @param bubbleLayout The layout with the progress and error views
     * @param progress    The progressbar
     */
    private void setupImageClick(final ImageView view, final String url, final FrameLayout bubbleLayout, final ProgressBar progress, final View playButton) {
        // Never retry a delivered image
        if (message.isDelivered()) {
            // Delivered files get the big-file placeholder instead of a retry click.
            if (message.isFile()) {
                showBigFilePlaceholder(view, bubbleLayout);
            }
            return;
        }

        // A tap reloads through loadImageInto with the holder's current message and the same
        // views.
        view.setClickable(true);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImageInto(message, url, view, bubbleLayout, progress, playButton);
            }
        });

        // The long-click listener is cleared while long-clickable stays true.
        view.setOnLongClickListener(null);
        view.setLongClickable(true);
    }


    /**
     * Each side is half the thumbnail dimension, capped at 640, and scale=2 asks for a
     * double-density image. Example: a max dimension of 1000 gives width 500.
     */
    public static String buildStaticMapUrl(Context context, Location location) {
        final int width = Math.min(640, MessageInfo.getMaxDimension() / 2);
        final int height = Math.min(640, MessageInfo.getThumbnailSize() / 2);

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://");
        urlBuilder.append("maps.googleapis.com");
        urlBuilder.append("/maps/api/staticmap");
        urlBuilder.append("?zoom=");
        urlBuilder.append(computeMapZoom(location));
        urlBuilder.append("&size=");
        urlBuilder.append(width);
        urlBuilder.append("x");
        urlBuilder.append(height);
        urlBuilder.append("&scale=2");
        urlBuilder.append("&");
        urlBuilder.append("markers=");
        urlBuilder.append(location.getLatitude());
        urlBuilder.append(",");
        urlBuilder.append(location.getLongitude());
        urlBuilder.append("&sensor=");
        urlBuilder.append(false);
        urlBuilder.append("&key=");
        // The API key comes from the app's string resources.
        urlBuilder.append(context.getString(R.string.google_maps_key));
        return urlBuilder.toString();
    }

    /**
     * Builds a box of the given span centred on the location, offset by half the span in both
     * latitude and longitude, and fits it into the thumbnail size.
     */
    public static int computeMapZoom(Location location) {
        double halfSpan = location.getSpan() / 2;
        return computeZoomLevel(
                new LatLng(location.getLatitude() + halfSpan, location.getLongitude() + halfSpan),
                new LatLng(location.getLatitude() - halfSpan, location.getLongitude() - halfSpan),
                MessageInfo.getMaxDimension(), MessageInfo.getThumbnailSize());
    }


    // Largest zoom level at which both corners fit into the map size, capped at 21
    private static int computeZoomLevel(LatLng actual, LatLng lowest, int mapWidth, int mapHeight) {
        final int GLOBE_WIDTH = 256; // a constant in Google's map projection
        // The Mercator difference is divided by π so that it is a fraction of the globe height, as
        // the longitude is a fraction of 360.
        double latDiff = mercatorY(actual.latitude) - mercatorY(lowest.latitude);
        latDiff /= Math.PI;
        double lngDiff = actual.longitude - lowest.longitude;
        // A negative longitude difference, which only occurs for a negative span, is shifted up by
        // 360.
        if(lngDiff < 0) lngDiff += 360;
        lngDiff = lngDiff / 360.0;
        double zoomY = log2Ratio(mapHeight, GLOBE_WIDTH, latDiff);
        double zoomX = log2Ratio(mapWidth, GLOBE_WIDTH, lngDiff);
        // The smaller of the two zooms keeps both axes in view. Example: a span of 0.02 at the
        // equator with a width of 512 gives log2(512/256/(0.02/360)) ≈ 15.1, truncated to 15.
        double zoom = Math.min(zoomY, zoomX);
        // A span of 0 makes both ratios infinite, and the cap turns that into zoom 21.
        return (int) Math.min(zoom, 21);
    }

    // Mercator projection of a latitude given in degrees
    private static double mercatorY(double mapLat) {
        double temp;
        // This is the inverse-hyperbolic Mercator formula: 0° gives 0, and ±90° would give ±∞
        // before the clamp.
        temp = Math.sin(Math.PI * mapLat / 180);
        temp = Math.log((1 + temp) / (1 - temp)) / 2;
        // The result is clamped to ±π and then halved, so the poles map to ±π/2.
        temp = Math.max(temp, -Math.PI);
        temp = Math.min(temp, Math.PI);
        temp = temp / 2;
        return temp;
    }

    /**
     * Gives log2(val / globeWidth / modifier), the zoom at which a span of modifier fills val
     * pixels.
     */
    private static double log2Ratio(double val, double globeWidth, double modifier) {
        return Math.log(val/globeWidth/modifier) / Math.log(2);
    }

    /**
     * Used for route URLs that already carry their own parameters. It adds a fixed 480x300 size
     * and the key.
     */
    public static String appendMapKey(Context context, String url) {
        return url + "&size=480x300" + "&key=" + context.getString(R.string.google_maps_key);
    }

    protected void setupMessageListeners(final MessageInfo message, TextView view) {

        // The click passes the row's current adapter position, read when the click happens.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onMessageClick(message, view, getAdapterPosition());
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only TextView long presses set the flag that suppresses the following lift.
                if (v instanceof TextView) {
                    ConversationViewHolder.this.longPressed = true;
                }

                return fragment.handleMessageLongPress(message);
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // When a long press has already been handled, the finger lift is consumed so that
                // LinkMovementMethod does not also open a link under the finger.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Lift finger
                    if (longPressed) {
                        // Consume long press event, since we're in TextView
                        longPressed = false;
                        return true;
                    }
                }

                // Each new touch clears the flag, so a stale long press never swallows a later
                // tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    longPressed = false;
                }

                // All other events go to the view's own handling, which runs the click, long-click
                // and link logic.
                return view.onTouchEvent(event);
            }
        });

        // Linkify turns URLs, emails, phone numbers and map addresses into spans, and the movement
        // method makes them clickable.
        view.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        Linkify.addLinks(view, Linkify.ALL);
    }

    protected void clearClickListeners(View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
        view.setOnLongClickListener(null);
        view.setLongClickable(false);
    }


    /**
     * The play button's opacity follows the same pending, failed or delivered dimming as the
     * bubble.
     */
    protected void showBigFilePlaceholder(ImageView imageView, View playButton) {
        imageView.setImageResource(R.drawable.big_file);
        playButton.setVisibility(View.VISIBLE);
        playButton.setAlpha(message.isPending() || message.isFailed() || message.isDelivered() ? 0.5f : 1.0f);
    }


    protected void bindDisplayName(TextView tv) {
        Contact contact = getContact();

        // Author names are shown only in group conversations, using the contact's status label.
        if (contact == null || getReceiptState().isOneToOne()) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(contact.getStatusLabel());
        }
    }

    /**
     * Binds the text view for handling different states of the message
     * @param timeView  The time view to handle
     */
    protected void bindStatus(TextView timeView, boolean expanded) {
        Context context = AccountManager.getInstance().getContext();
        // Check for pending or failed messages
        if (message.isDelivered()) {
            setTextRes(timeView, R.string.conversation_message_state_failed);
            timeView.setTextColor(ContextCompat.getColor(context, R.color.prividor_red));
        } else if (message.isPending() || message.isFailed()) {
            setTextRes(timeView, R.string.conversation_message_state_sending);
            timeView.setTextColor(ContextCompat.getColor(context, R.color.prividor_mediumGray));
        } else {
            // Check if we should show read receipts
            if (shouldShowReadReceipts(message) && message.getReadReceipts().size() > 0) {
                setText(timeView, getReadReceiptText(message));
                timeView.setTextColor(ContextCompat.getColor(context, R.color.prividor_mediumGray));
            } else {
                if (isOwnMessage(message)) {
                    setTextRes(timeView, R.string.conversation_message_state_delivered);
                    timeView.setTextColor(ContextCompat.getColor(context, R.color.prividor_mediumGray));
                } else {
                    setText(timeView, null);
                }
            }
        }
        // Selected rows get 10dp of bottom padding, and the padding is reset otherwise so recycled
        // rows do not keep it.
        if(fragment.isPositionSelected(getAdapterPosition())){
            timeView.setPadding(0, 0, 0, (int)DisplayUtils.dpToPx(10f));
        }else{
            timeView.setPadding(0, 0, 0, 0);
        }

        // The status is always visible on the last message and on other messages only when
        // expanded.
        timeView.setVisibility(isLastMessage(message) || expanded ? View.VISIBLE : View.GONE);
    }

    protected boolean isOwnMessage(MessageInfo message) {
        return message.getContactId() == AccountManager.getInstance().requireAccountData().getOwnContactId();
    }


    private String joinNames(List<Long>  names) {
        StringBuilder builder = new StringBuilder();

        // Names are joined with commas and "and" before the last. Example: [a, b, c] gives "a, b
        // and c", one id gives just its name, and an empty list gives "".
        for (int i = 0; i < names.size(); i++) {
            String name = getNameForUser(names.get(i));
            if (i == 0) {
                builder.append(name);
            } else if (i < names.size()-1) {
                builder.append(", ").append(name);
            } else {
                builder.append(" and ").append(name);
            }
        }

        return builder.toString();
    }

    private String getNameForUser(long userId) {
        return fragment.getNameForUserId(userId);
    }


    /**
     * With no extra arguments args is an empty array, so the formatting overload is used.
     */
    private String getString(int id, Object... args) {
        Context context = AccountManager.getInstance().getContext();
        if (args == null)
            return context.getString(id);
        return context.getString(id, args);
    }

    /**
     * getText keeps any styling in the string resource, unlike getString.
     */
    private void setTextRes(TextView almostHiddenText, int stringResourceId) {
        Context context = AccountManager.getInstance().getContext();
        CharSequence text = context.getText(stringResourceId);
        setText(almostHiddenText, text);
    }

    private void setText(TextView tv, CharSequence str) {
        tv.setText(str);
    }
}
