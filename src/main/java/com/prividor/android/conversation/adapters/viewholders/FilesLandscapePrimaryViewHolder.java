/*
 * Landscape variant of the primary file message row: after the shared status binding, it recolors
 * a middle divider and swaps the border drawable, both chosen by message.isDelivered().
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;

public class FilesLandscapePrimaryViewHolder extends FilesPrimaryViewHolder {

  @BindView(R.id.message_divider_middle)
  View _dividerMiddle;
  @BindView(R.id.message_divider_border)
  ImageView _dividerBorder;

  public FilesLandscapePrimaryViewHolder(View itemView) {
    super(itemView);
    // ButterKnife picks the binding for this runtime class, which runs the parent binding first,
    // so the inherited fields are filled as well.
    ButterKnife.bind(this, itemView);
  }

  @Override
  protected void bindStatus(TextView mDeliveryStatus, boolean negateStatus) {
    super.bindStatus(mDeliveryStatus, negateStatus);

    int primaryColor = getColor(message.isDelivered()? R.color.prividor_darkestGray_opacity_26:R.color.prividor_blue);
    _dividerMiddle.setBackgroundColor(primaryColor);

    _dividerBorder.setImageResource(message.isDelivered()? R.drawable.message_file_land_background_failed:R.drawable.message_file_primary_land_background);
  }

}
