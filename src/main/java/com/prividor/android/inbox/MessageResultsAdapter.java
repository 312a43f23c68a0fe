/*
 * Lists the matching messages of one conversation inside a search result row. Each row shows the
 * sender's name, the body with the server's highlight ranges in bold, and a chat timestamp.
 * Timestamps are formatted against date boundaries computed once when the adapter is built. Route
 * messages show a header plus the first stop that has highlights. Tapping a row saves the query
 * and opens the conversation through a search intent aimed at that message.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.api.Message;
import com.prividor.android.api.SearchHighlights;
import com.prividor.android.api.Stops;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.SearchQueryPrefs;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.util.TimeFormats;

import org.joda.time.DateTime;

public class MessageResultsAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<Message> messages;
    /**
     * Remote conversation id, used on click to find the locally stored conversation record.
     */
    private long conversationId;
    private Context context;
    private String query;

    public MessageResultsAdapter(Context context, List<Message> searches, long conversationId, String query) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.messages = searches;
        this.conversationId = conversationId;
        this.query = query;
        Log.d("InboxSearchAdapter", "Setting query as :"+query);
        // Boundaries are fixed at construction, so every row of this adapter is dated against the
        // same moment.
        initDateBoundaries();
    }

    public int getCount() {
        return messages != null ? messages.size() : 0;
    }

    public Message getItem(int position) {
        return messages.get(position);
    }

    public boolean hasStableIds() {
        return true;
    }

    public long getItemId(int position) {
        return getItem(position).getId();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        MessageViewHolder holder;
        // Any non-null convertView is reused without checking its layout id.
        if(convertView == null) {
            view = inflater.inflate(R.layout.list_item_message_result, parent, false);
            holder = new MessageViewHolder();
            holder.containerView = view.findViewById(R.id.message_result_container);
            holder.bodyView = view.findViewById(R.id.message_body);
            holder.dateView = view.findViewById(R.id.message_date);
            holder.senderView = view.findViewById(R.id.sender_name);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (MessageViewHolder) view.getTag();
        }
        final Message message = getItem(position);
        // The sender text is empty when there is no talker or no cached contact.
        holder.senderView.setText("");
        if(message.getTalker() != null) {
            final Contact senderContact = AccountManager.getInstance()
                    .requireAccountData().getContactByTalkerId(message.getTalker().getId());
            if(senderContact != null) {
                holder.senderView.setText(senderContact.getDisplayName());
            }
        }
        holder.bodyView.setText(buildMessageText(message));
        // Passes the precomputed boundaries so the formatter can choose today, this week, this
        // year or older formats without recomputing them per row.
        holder.dateView.setText(TimeFormats.formatChatTimestamp(
                context,
                message.getTimestamp().getMillis(),
                now,
                startOfToday,
                startOfTomorrow,
                weekAgo,
                oneYearAgo));

        holder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the query before the conversation is opened, and logs the click.
                SearchQueryPrefs.saveSearchQuery(query);
                AnalyticsEvents.trackSearchResultClick("message");
                ConversationInfo conversationInfo = AccountManager.getInstance()
                        .requireAccountData().getConversationRecordByRemote(conversationId);
                // The message id is read at click time from the current position.
                Intent intent = ConversationActivity.createSearchIntent(context, conversationInfo,
                        getItem(position).getId(), query);
                Log.d("InboxSearchAdapter", "Setting query as in the intent :"+query);
                context.startActivity(intent);
            }
        });
        return view;
    }

    private static SpannableStringBuilder buildMessageText(Message message) {
        final SpannableStringBuilder stringBuilder;
        // The type is matched without regard to case, so "route" and "ROUTE" both take the route
        // branch.
        if (message.getType().compareToIgnoreCase("route") == 0) {
            SpannableStringBuilder routeText = buildRouteText(message);
            stringBuilder = new SpannableStringBuilder(routeText);
        } else {
            stringBuilder = new SpannableStringBuilder(message.getBody());
            // Without highlights the plain body is returned unstyled.
            if (message.getSearchHighlights() == null) {
                return stringBuilder;
            }
            highlightMatches(stringBuilder, message.getSearchHighlights().getBody());
        }
        return stringBuilder;
    }

    private static SpannableStringBuilder buildRouteText(Message message) {
        List<Stops> stops = message.getRoute().getStops();
        final SearchHighlights searchHighlights = message.getSearchHighlights();
        String stringText = "";
        SpannableStringBuilder spanned;
        String stopTime = "";
        String stopLabel;
        String stopName;
        spanned = new SpannableStringBuilder();
        // A static method has no adapter context, so the header string is resolved through the
        // AccountManager context with the route name filled in.
        String routHeader = AccountManager.getInstance().getContext().getString(
                R.string.route_message_header, message.getRoute().getName());
        spanned.append(new SpannableStringBuilder(routHeader));
        spanned.append(" ");
        // only the first stop with highlights is shown
        for(int i=0; i< stops.size(); i++) {
            // A stop is skipped when its highlight list is null or empty. With stops A, B and C
            // and highlights only on B, the text becomes the header followed by B's label, time
            // and bolded name.
            if(searchHighlights == null || searchHighlights.getStops().get(i) == null || searchHighlights.getStops().get(i).size() <= 0){
                continue;
            }
            // Each newline becomes a space, one character for one, so highlight offsets still line
            // up with the name. A null name becomes empty.
            stopName = stops.get(i).getName() != null ? stops.get(i).getName().replaceAll("\n", " ") : "";

            stopLabel = stops.get(i).getLabel() + " ";
            // stopTime stays empty when the stop has no start time.
            if (stops.get(i).getStart() != null) {
                stopTime = TimeFormats.formatParsedTime(
                        AccountManager.getInstance().getContext(), stops.get(i).getStart()) + " ";
            }
            stringText = stopLabel + stopTime;
            spanned.append(stringText);
            final SpannableStringBuilder stopText = new SpannableStringBuilder(stopName);

            highlightMatches(stopText, searchHighlights.getStops().get(i));
            spanned.append(stopText);
            // Stops after the first highlighted stop, so at most one stop appears.
            break;
        }
        return spanned;
    }

    /**
     * Each match is a pair of start and length, and end is start plus length. The pair [4, 3]
     * bolds characters 4 to 6, because the end, 7, is exclusive. At the first out-of-range pair
     * the error is reported to Crashlytics and the text is returned, keeping spans already applied
     * and skipping the rest.
     */
    private static SpannableStringBuilder highlightMatches(SpannableStringBuilder message, List<List<Integer>> matches) {
        if (matches == null || matches.size()<=0) {
            return message;
        }
        for (int i = 0; i < matches.size(); i++) {
            final int startIndex = matches.get(i).get(0);
            final int endIndex = startIndex + matches.get(i).get(1);
            if (startIndex < 0 || endIndex < 0 || endIndex < startIndex || endIndex > message.length()) {
                FirebaseCrashlytics.getInstance().recordException(new IndexOutOfBoundsException("Search highlight indices out of bounds "
                        + "startIndex= "+startIndex + "endIndex= "+endIndex + "text "+message));
                return message;
            }
            // With exclusive flags on both ends, text inserted at either edge does not extend the
            // bold span.
            message.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return message;
    }

    private class MessageViewHolder{
        LinearLayout containerView;
        TextView bodyView;
        TextView dateView;
        TextView senderView;
    }

    /**
     * weekAgo is the start of the day six days before today, so today plus six earlier days make
     * the week. oneYearAgo counts back from the start of tomorrow, so the year ends at the end of
     * today.
     */
    private void initDateBoundaries() {
        now = DateTime.now();
        startOfToday = now.withTimeAtStartOfDay();
        startOfTomorrow = startOfToday.plusDays(1);

        weekAgo = startOfToday.minusDays(6);
        oneYearAgo = startOfTomorrow.minusYears(1);
    }

    /**
     * Set only by initDateBoundaries, which the constructor calls before any row is bound.
     */
    private DateTime now;
    private DateTime startOfToday;
    private DateTime startOfTomorrow;
    private DateTime weekAgo;
    private DateTime oneYearAgo;
}
