/*
 * Fills compact previews of a message, a short description plus an image or icon, from its type.
 * bindMessage handles non-media types with the body text and media types with a rounded Glide
 * preview or a static icon, then writes the capitalised type name as the description.
 * loadStaticMap parses coordinates from a map link and reuses the view holder's static map URL
 * builder. All loads use the application context from AccountManager and skip disk caching.
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.core.AccountManager;
import app.model2.MessageInfo;
import app.util.RoundedTransformation;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.prividor.android.R;
import com.prividor.android.api.Location;

import com.bumptech.glide.Glide;

public class MessageMediaBinder {

    /**
     * Created on the first getInstance call and reused after that, and it holds no per-message
     * state.
     */
    static MessageMediaBinder sharedInstance;

    public static MessageMediaBinder getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MessageMediaBinder();
        }

        return sharedInstance;
    }

    public void loadStaticMap(String url, ImageView previewImage) {
        String locPart = null;
        // Reads the three comma-separated values after "/@" as latitude, longitude and span, and
        // drops the span's last character when it is longer than one. Example: "/@1.5,2.5,300x"
        // gives span "300".
        int index = url.indexOf("/@");
        if (index >= 0 && index + 2 < url.length()) {
            locPart = url.substring(index + 2);
            String[] parts = locPart.split(",");
            if (parts != null && parts.length > 2) {
                String lat = parts[0];
                String lng = parts[1];
                String span = parts[2];

                if (parts[2] != null && parts[2].length() > 1) {
                    span = span.substring(0, span.length() - 1);
                }

                // Values that are not numeric throw NumberFormatException here, and links without
                // "/@" or with fewer than three values load nothing.
                Double longitude = Double.valueOf(lng);
                Double latitude = Double.valueOf(lat);
                Double zoom = Double.valueOf(span);
                String mapUrl = ConversationViewHolder.buildStaticMapUrl(AccountManager.getInstance().getContext(), new Location(latitude, longitude, zoom));
                loadImage(mapUrl, previewImage);
            }
        }
    }

    public void bindMessage(MessageInfo message, TextView desc, CardView typeIndicatorLayout, ImageView previewImage, ImageView micReply) {

        // Non-media messages show their body and hide the type indicator.
        if (!isMediaType(message.getType())) {
            desc.setText(message.getBody());
            typeIndicatorLayout.setVisibility(View.GONE);
            return;
        } else {

            if (message.isVideo()) {
                Glide.with(AccountManager.getInstance().getContext())
                        .load(message.getContentThumbnailUrl())
                        .bitmapTransform(new RoundedTransformation(AccountManager.getInstance().getContext(), 20, 0))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(previewImage);
                micReply.setVisibility(View.GONE);
                previewImage.setVisibility(View.VISIBLE);
            } else if (message.isImage()) {
                Glide.with(AccountManager.getInstance().getContext())
                        .load(message.getBody())
                        .bitmapTransform(new RoundedTransformation(AccountManager.getInstance().getContext(), 20, 0))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(previewImage);
                micReply.setVisibility(View.GONE);
                previewImage.setVisibility(View.VISIBLE);
            } else if (message.isLocation()) {
                Glide.with(AccountManager.getInstance().getContext())
                        .load(ConversationViewHolder.buildStaticMapUrl(AccountManager.getInstance().getContext(), message.getLocation()))
                        .bitmapTransform(new RoundedTransformation(AccountManager.getInstance().getContext(), 20, 0))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(previewImage);
                micReply.setVisibility(View.GONE);
                previewImage.setVisibility(View.VISIBLE);
            } else if (message.isAudio()) {
                // Audio and file messages show a static icon in micReply instead of a preview
                // image, and for audio the card is made transparent and flat.
                micReply.setImageResource(R.drawable.ic_mic_reply_medium_gray_24dp);
                micReply.setVisibility(View.VISIBLE);
                previewImage.setVisibility(View.GONE);
                typeIndicatorLayout.setBackgroundColor(0x00000000);
                typeIndicatorLayout.setCardElevation(0);
            } else if (message.isFile()) {
                micReply.setImageResource(R.drawable.big_file);
                micReply.setVisibility(View.VISIBLE);
                previewImage.setVisibility(View.GONE);
            } else if (message.isRoute()) {
                // A route with no route data leaves the preview views as they were.
                if (message.getRoute() != null) {
                    Glide.with(AccountManager.getInstance().getContext())
                            .load(ConversationViewHolder.appendMapKey(AccountManager.getInstance().getContext(), message.getRoute().getStaticImageUrl()))
                            .bitmapTransform(new RoundedTransformation(AccountManager.getInstance().getContext(), 20, 0))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(previewImage);
                    micReply.setVisibility(View.GONE);
                    previewImage.setVisibility(View.VISIBLE);
                }
            }

            typeIndicatorLayout.setVisibility(View.VISIBLE);
            // Capitalises the type name, so "VIDEO" becomes "Video". The type is never empty here,
            // because isMediaType already matched it.
            desc.setText((message.getType().substring(0, 1)).toUpperCase() + message.getType().substring(1).toLowerCase());
        }
    }


    /**
     * Uses a 16 corner radius, while bindMessage uses 20.
     */
    public void loadImage(String url, ImageView previewImage) {
        Glide.with(AccountManager.getInstance().getContext())
                .load(url)
                .bitmapTransform(new RoundedTransformation(AccountManager.getInstance().getContext(), 16, 0))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(previewImage);
    }

    /**
     * The white icon marks the highlighted state. The card is made transparent, flat and
     * bottom-aligned with wrap-content size.
     */
    public void setMicReplyIcon(ImageView micReply, CardView micReplyLayout, boolean highlight) {
        micReply.setImageResource(highlight ? R.drawable.ic_mic_reply_white_24dp : R.drawable.ic_mic_reply_medium_gray_24dp);
        micReplyLayout.setBackgroundColor(0x00000000);
        micReplyLayout.setCardElevation(0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        micReplyLayout.setLayoutParams(layoutParams);
    }

    /**
     * Matches six media types regardless of case.
     */
    private boolean isMediaType(String type) {
        if (type.equalsIgnoreCase("audio") || type.equalsIgnoreCase("video")
                || type.equalsIgnoreCase("image") || type.equalsIgnoreCase("file")
                || type.equalsIgnoreCase("route")
                || type.equalsIgnoreCase("location")) {
            return true;
        }
        return false;
    }

}
