/*
 * Portrait variant of the primary file message row, which after the shared status binding paints
 * its middle and bottom dividers with one color chosen by message.isDelivered().
 */
package com.prividor.android.conversation.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;

public class FilesPortraitPrimaryViewHolder extends FilesPrimaryViewHolder {

  @BindView(R.id.message_divider_middle)
  View _dividerMiddle;
  @BindView(R.id.message_divider_bottom)
  View _dividerBottom;

  public FilesPortraitPrimaryViewHolder(View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @Override
  protected void bindStatus(TextView mDeliveryStatus, boolean negateStatus) {
    super.bindStatus(mDeliveryStatus, negateStatus);

    // Gray at 26 percent opacity when isDelivered() is true, blue otherwise; both dividers get
    // this same value.
    int primaryColor = getColor(message.isDelivered()? R.color.prividor_darkestGray_opacity_26: R.color.prividor_blue);
    _dividerMiddle.setBackgroundColor(primaryColor);
    _dividerBottom.setBackgroundColor(primaryColor);
  }
}
