/*
 * Binds one row of a calling contact list and reports taps to a selection listener. ButterKnife
 * fills the view fields in the constructor. bindContact then shows the contact avatar layout,
 * hides the group avatar and check mark, and fills in the name, label, avatar and favourite badge.
 * The current account data is read on every bind, for the email domain and for the favourite
 * check. The contact stored by bindContact is the one handed to the listener on click, so a tap
 * before any bind passes null.
 */
package com.prividor.android.calling;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.core.AccountManager;
import app.model2.Contact;
import app.util.AvatarBinder;

import com.prividor.android.R;

public class CallingContactViewHolder extends RecyclerView.ViewHolder {

  @BindView(R.id.list_item_composer_contact)
  LinearLayout _itemView;
  @BindView(R.id.composer_contact_avatar_container)
  RelativeLayout contactAvatarContainer;
  @BindView(R.id.composer_contact_avatar)
  TextView textViewAvatar;
  @BindView(R.id.composer_contact_avatar_image)
  ImageView imageViewAvatar;
  @BindView(R.id.composer_contact_avatar_favorite_badge)
  ImageView imageViewFavoriteBadge;
  @BindView(R.id.composer_group_avatar_container)
  RelativeLayout groupAvatarContainer;
  @BindView(R.id.composer_name_or_title)
  TextView textViewNameOrTitle;
  @BindView(R.id.composer_email_or_participants)
  TextView textViewEmailOrParticipants;
  @BindView(R.id.composer_contact_selected_check_mark)
  ImageView checkmarkView;

  private Contact contact;
  /**
   * The listener may be null. onClickItem then ignores taps.
   */
  private ContactSelectionListener listener;

  public CallingContactViewHolder(View view) {
    super(view);
    ButterKnife.bind(this, view);
  }

  public void bindContact(Contact contact) {
    this.contact = contact;
    // Each bind sets all three visibilities explicitly, so the row's look depends neither on
    // layout defaults nor on an earlier bind of a recycled holder.
    contactAvatarContainer.setVisibility(View.VISIBLE);
    groupAvatarContainer.setVisibility(View.GONE);
    checkmarkView.setVisibility(View.GONE);
    textViewNameOrTitle.setText(contact.getDisplayName());
    // The secondary line is the contact's label for the signed-in account's email domain.
    // requireAccountData is called on each bind.
    textViewEmailOrParticipants.setText(contact.getLabelFor(AccountManager.getInstance().requireAccountData().getEmailDomain()));
    bindAvatar(textViewAvatar, imageViewAvatar, imageViewFavoriteBadge, contact);
  }

  @OnClick(R.id.list_item_composer_contact)
  public void onClickItem() {
    if (listener != null) listener.onContactSelected(contact);
  }

  private void bindAvatar(TextView textViewAvatar, ImageView imageViewAvatar, ImageView imageViewFavoriteBadge, Contact contact) {
    AvatarBinder.bindAvatar(textViewAvatar, imageViewAvatar, contact);
    // The badge shows only when the account lists this contact's id as a favourite. Otherwise it
    // is GONE, so it takes no space.
    imageViewFavoriteBadge.setVisibility(
      AccountManager.getInstance().requireAccountData().isFavorite(contact.getId()) ? View.VISIBLE : View.GONE
    );
  }

  public void setListener(ContactSelectionListener listener) {
    this.listener = listener;
  }
}
