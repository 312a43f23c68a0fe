/*
 * Shows the external service context linked to a conversation: provider name, context name,
 * external id and icon. A tap on the info area opens the context's URL in a viewer activity.
 * Without a service context the item's layout is hidden. The Context given to the constructor is
 * the one that starts the activity.
 */
package com.prividor.android.conversation.actionpanel.adapters.viewholders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.conversation.actionpanel.menu.ActionPanelItem;

import app.core.AnalyticsEvents;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.ServiceContext;

public class ActionPanelContextViewHolder extends ActionPanelViewHolder {
    @BindView(R.id.list_item_action_panel)
    LinearLayout llItemActionPanel;
    @BindView(R.id.provider_name)
    TextView tvProviderName;
    @BindView(R.id.context_info_container)
    RelativeLayout rlContextInfoContainer;
    @BindView(R.id.context_icon)
    ImageView ivContextIcon;
    @BindView(R.id.context_name)
    TextView tvContextName;
    @BindView(R.id.context_description)
    TextView tvContextDescription;

    private Context context;

    public ActionPanelContextViewHolder(View itemView, Context context) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.context = context;
    }

    @Override
    public void bind(ActionPanelItem menuItem, final ServiceContext serviceContext, ConversationInfo group, Contact contact, int count, boolean changeFavorite) {
        // Returns before any text is set, so the hidden views keep whatever an earlier bind wrote.
        // A later bind with a context makes the layout visible again.
        if (serviceContext == null) {
            llItemActionPanel.setVisibility(View.GONE);
            return;
        }

        llItemActionPanel.setVisibility(View.VISIBLE);

        tvProviderName.setText(serviceContext.getProviderDisplayName());
        tvContextName.setText(serviceContext.getName());
        // The description line shows the external id, not a separate description value.
        tvContextDescription.setText(serviceContext.getExternalId());
        ivContextIcon.setImageResource(serviceContext.getIconResId());

        // A new listener is set on each bind. It captures this bind's serviceContext.
        rlContextInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is tracked before the null check, so taps on a context with no URL are
                // still counted.
                AnalyticsEvents.trackConversationLink(serviceContext.getUrl());
                if (serviceContext.getUrl() == null) {
                    return;
                }
                Uri uriUrl = Uri.parse(serviceContext.getUrl());
                // ACTION_VIEW lets the system choose an app that can show the parsed URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                context.startActivity(intent);
            }
        });
    }
}
