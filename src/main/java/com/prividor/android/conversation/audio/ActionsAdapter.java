/*
 * Renders each Actions item as a row button in a list. The last row gets the card action
 * background and every other row gets a grey rectangle. A row whose status is "pending" shows as
 * pressed with a visible progress bar. Tapping a "web_url" action opens its URL through an
 * ACTION_VIEW intent. Tapping a "postback" action marks it pending, hands it to
 * ConversationFragment.sendPostback and redraws the list.
 */
package com.prividor.android.conversation.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.api.Actions;
import com.prividor.android.conversation.ConversationFragment;

import java.util.List;

public class ActionsAdapter extends ArrayAdapter<Actions> {

    /**
     * Caches a row's views. It is stored as the row's tag so that recycled rows skip the
     * findViewById lookups.
     */
    public static class ViewHolder {
        RelativeLayout container;
        TextView button;
        ProgressBar progressBar;
    }

    List<Actions> actions;
    ConversationFragment fragment;
    Context context;

    public ActionsAdapter(Context context, List<Actions> actions, ConversationFragment fragment) {
        super(context, 0, actions);
        this.fragment = fragment;
        this.actions = actions;
        this.context = context;
    }

    /**
     * Only the row at the last position gets the card action background. For example, with three
     * actions only position 2 gets it. A null list makes every row grey.
     */
    private void applyBackground(int position, RelativeLayout relativeLayout) {
        if (actions != null && position == actions.size() - 1) {
            // setBackground exists only from API 16 (Jelly Bean), so older devices use the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                relativeLayout.setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.card_action_button_background));
            } else {
                relativeLayout.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.card_action_button_background));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                relativeLayout.setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.button_background_grey_rect));
            } else {
                relativeLayout.setBackground(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.button_background_grey_rect));
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Actions action = getItem(position);
        // A null item leaves the recycled view untouched and returns it as is.
        if (action == null) {
            return convertView;
        }

        ViewHolder viewHolder = new ViewHolder();
        if (convertView != null) {
            // A recycled row carries the holder that was set as its tag when the row was inflated
            // below.
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            //inflate a new row
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.card_action_button_layout, parent, false);

            viewHolder.container = convertView.findViewById(R.id.action_button_container);
            viewHolder.button = convertView.findViewById(R.id.card_action_button);
            viewHolder.progressBar = convertView.findViewById(R.id.action_button_progress_bar);

            convertView.setTag(viewHolder);
        }

        //set text
        viewHolder.button.setText(action.getText());

        //set background based on action position
        applyBackground(position, viewHolder.container);

        //check if an action was clicked and pending - if so show progressBar
        if (null != action.getStatus() && action.getStatus().equalsIgnoreCase("pending")) {

            // The status is compared ignoring case, and a null status counts as not pending.
            viewHolder.container.setPressed(true);
            viewHolder.progressBar.setVisibility(View.VISIBLE);

        } else {

            // Both branches set the pressed state and the visibility because a recycled row may
            // still show another action's pending state.
            viewHolder.container.setPressed(false);
            viewHolder.progressBar.setVisibility(View.GONE);

        }

        //set onclickListener on button
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            // A new listener is attached on every bind and replaces the recycled row's old one, so
            // a click always acts on the action at this position.
            @Override
            public void onClick(View v) {
                //determine event type - open a url or send a postback
                if (action.getType().equalsIgnoreCase("web_url")) {
                    //launch web_url intent
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The new-task flag lets startActivity succeed when the context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(action.getUrl()));
                    context.startActivity(intent);
                } else if (action.getType().equalsIgnoreCase("postback")) {
                    //sendPostback
                    action.setStatus("pending");
                    // The pending status set just above is in place before the fragment receives
                    // the action, so the redraw below shows the progress bar for this row.
                    fragment.sendPostback(action);
                }
                // Redraws every row. Action types other than web_url and postback change nothing
                // except triggering this redraw.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }
}
