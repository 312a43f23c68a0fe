/*
 * Row view for one autocomplete suggestion: it shows the sender's name and one of two avatar
 * styles, chosen by the runtime type of the sender's avatar handler. Its fields are bound by
 * ButterKnife in onFinishInflate, so bind works only on a view inflated from XML, as
 * RecipientAdapter does. The two avatar containers are toggled so that one shows, or neither when
 * the handler is of another type.
 */
package com.prividor.android.bulletins.composer.autocomplete;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.bulletins.DisplayableSender;

import app.util.Avatar;
import app.util.AvatarBinder;
import app.util.AvatarIconSource;

public class SuggestedRecipientView extends RelativeLayout {

    @BindView(R.id.image_avatar_container)
    RelativeLayout _imageAvatarContainer;
    @BindView(R.id.image_avatar_initials)
    TextView _imageAvatarInitials;
    @BindView(R.id.image_avatar_image)
    ImageView _imageAvatarImage;
    @BindView(R.id.icon_avatar_container)
    RelativeLayout _iconAvatarContainer;
    @BindView(R.id.icon_avatar_background)
    ImageView _iconAvatarBackground;
    @BindView(R.id.icon_avatar_icon)
    AppCompatImageView _iconAvatarIcon;
    @BindView(R.id.bulletin_recipient_name)
    TextView _recipientName;

    public SuggestedRecipientView(Context context) {
        super(context);
    }

    public SuggestedRecipientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestedRecipientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The name is set first because bindIconAvatar reads it back to detect the "All Users" entry.
     */
    public void bind(DisplayableSender sender) {
        _recipientName.setText(sender.getDisplayName());
        Object avatarHandler = sender.getAvatarHandler();

        // Avatar is tested first, so a handler that is both types gets the initials style.
        if (avatarHandler instanceof Avatar) {
            bindInitialsAvatar((Avatar) avatarHandler);
        } else if (avatarHandler instanceof AvatarIconSource) {
            bindIconAvatar((AvatarIconSource) avatarHandler);
        } else {
            showNoAvatar();
        }
    }

    private void bindInitialsAvatar(Avatar avatar) {
        _iconAvatarContainer.setVisibility(GONE);
        _imageAvatarContainer.setVisibility(VISIBLE);

        AvatarBinder.bindAvatar(_imageAvatarInitials, _imageAvatarImage, avatar);
    }

    private void bindIconAvatar(AvatarIconSource iconSource) {
        _imageAvatarContainer.setVisibility(View.GONE);
        _iconAvatarContainer.setVisibility(View.VISIBLE);

        // The "All Users" entry added by RecipientFilter is recognised by name in any case and
        // gets a fixed icon and colour instead of its own.
        if (_recipientName.getText().toString().equalsIgnoreCase("All Users")) {
            _iconAvatarIcon.setImageResource(R.drawable.ic_all_users_24);
            // The cast needs the layout to give this image a GradientDrawable background.
            GradientDrawable drawable = (GradientDrawable) _iconAvatarBackground.getBackground();
            drawable.setColor(getResources().getColor(R.color.prividor_profile_10));
        } else {
            AvatarBinder.bindAvatarWithIcon(_iconAvatarBackground, _iconAvatarIcon, iconSource);
        }
    }

    private void showNoAvatar() {
        _imageAvatarContainer.setVisibility(GONE);
        // INVISIBLE rather than GONE, so the icon area keeps its space in the layout.
        _iconAvatarContainer.setVisibility(INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must follow inflation of the children; until then every annotated field is null.
        ButterKnife.bind(this);
    }
}
