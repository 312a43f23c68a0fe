/*
 * Draws the spacer rows of the action panel. Its two labels are shown or hidden depending on the
 * view type fixed at construction and on the panel item. View type 1 with MEMBERS_GAP shows a
 * header with a plural member count. View type 0 with ONE_TO_ONE_GAP shows only the bottom label.
 * Every other combination hides both labels but keeps their space.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.conversation.actionpanel.menu.ActionPanelItem;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.ServiceContext;
import app.core.util.Preconditions;

public class ActionPanelGapViewHolder extends ActionPanelViewHolder {

    @BindView(R.id.list_item_action_panel_gap_text_top)
    TextView _gapLabelTop;
    @BindView(R.id.list_item_action_panel_gap_text_bottom)
    TextView _gapLabelBottom;

    private final int viewType;

    public ActionPanelGapViewHolder(View itemView, int viewType) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.viewType = viewType;
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void bind(ActionPanelItem menuItem, ServiceContext serviceContext, ConversationInfo group, Contact contact, int count, boolean changeFavorite) {
        // Only view type 1 requires a non-null item. Other types accept null, which falls into the
        // case where both labels are hidden.
        if (viewType == 1) {
            Preconditions.checkNotNull(menuItem);

            switch (menuItem) {
                case MEMBERS_GAP:
                    _gapLabelTop.setVisibility(View.VISIBLE);
                    _gapLabelBottom.setVisibility(View.VISIBLE);

                    // Hardcoded LEFT, not START, is why RtlHardcoded is suppressed: the label
                    // stays on the left in right-to-left locales.
                    _gapLabelTop.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    // count both picks the plural form and is passed as the format argument. In
                    // English, 1 selects the "one" form and 3 the "other" form.
                    _gapLabelTop.setText(AccountManager.getInstance().getContext().getResources().
                            getQuantityString(menuItem.getPluralResId(), count, count));
                    break;
                default: {
                    // INVISIBLE, not GONE, keeps the labels' space, so the gap keeps the same
                    // height whether or not it shows text.
                    _gapLabelTop.setVisibility(View.INVISIBLE);
                    _gapLabelBottom.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (viewType == 0 && menuItem == ActionPanelItem.ONE_TO_ONE_GAP) {
                _gapLabelTop.setVisibility(View.INVISIBLE);
                _gapLabelBottom.setVisibility(View.VISIBLE);
            } else {
                _gapLabelTop.setVisibility(View.INVISIBLE);
                _gapLabelBottom.setVisibility(View.INVISIBLE);
            }
        }
    }
}
