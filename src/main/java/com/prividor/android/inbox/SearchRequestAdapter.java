/*
 * Shows search results as one row per RequestInfo; updateResults replaces the list along with the
 * query that produced it. Each bind fills in the bot name, the creator's name, the status text and
 * icon, and the owner, looked up by id in account data. When messages exist, it also shows the
 * first message's body after a time-and-sender line with search matches in bold, plus a match
 * count and a date. Tapping a row opens RequestDetailsActivity for the request's details URL and
 * stores the query in SearchQueryPrefs.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.api.Message;
import com.prividor.android.conversation.SearchQueryPrefs;
import com.prividor.android.inbox.filter.RequestDetailsActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.AccountManager;
import app.model2.Contact;
import app.model2.RequestInfo;
import app.util.AvatarBinder;
import app.core.util.StringUtils;

/**
 * Displays a summary list of requests in search results for users to select.
 */
public class SearchRequestAdapter extends BaseAdapter {

  private final LayoutInflater inflater;
  private List<RequestInfo> results;
  private Context context;
  /**
   * Set only by updateResults and saved on row taps, so it is null if no update has happened yet.
   */
  private String query;

  /**
   * Both constructors store the context that ownerLabel, matchesLabel and the click listener
   * depend on.
   */
  public SearchRequestAdapter(Context context) {
    this(context, new ArrayList<RequestInfo>());
    this.context = context;
  }

  public SearchRequestAdapter(Context context, List<RequestInfo> results) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.results = results;
    this.context = context;
  }

  public void updateResults(List<RequestInfo> results, String query) {
    Log.d("SearchRequestAdapter", "got query updated as :" + query);
    this.query = query;
    this.results = results;
    notifyDataSetChanged();
  }


  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public int getCount() {
    return results != null ? results.size() : 0;
  }

  @Override
  public RequestInfo getItem(int position) {
    return results.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids come from the request's getId value, not the row position.
    return getItem(position).getId();
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {

    // Discard a recycled view that is not a request item
    if (view == null || view.getId() != R.id.requests_layout) {
      // Clearing the reference sends the row down the inflate branch below.
      view = null;
    }


    final SearchRequestViewHolder requestHolder;
    // Inflate a new view or reuse the recycled one
    if (view == null) {
      view = inflater.inflate(R.layout.list_item_request_result, parent, false);
      requestHolder = new SearchRequestViewHolder();
      requestHolder.requestsLayout = view.findViewById(R.id.requests_layout);
      ImageView requestGroupIcon = view.findViewById(R.id.request_group_icon);
      requestHolder.avatarContainer = view.findViewById(R.id.avatar_container);
      requestHolder.avatarText = view.findViewById(R.id.composer_contact_avatar_text);
      requestHolder.avatarImage = view.findViewById(R.id.composer_contact_avatar_image);
      requestHolder.hotlineName = view.findViewById(R.id.hotline_name);
      requestHolder.requestStatus = view.findViewById(R.id.request_status);
      requestHolder.statusIcon = view.findViewById(R.id.status_icon);
      requestHolder.assigneeName = view.findViewById(R.id.assignee_name);
      requestHolder.ownerName = view.findViewById(R.id.owner_name);
      requestHolder.requestBody = view.findViewById(R.id.request_body);
      requestHolder.matchesText = view.findViewById(R.id.matches_text);
      requestHolder.requestTimestamp = view.findViewById(R.id.request_timestamp);
      view.setTag(requestHolder);
    } else {
      requestHolder = (SearchRequestViewHolder) view.getTag();
    }

    final RequestInfo request = getItem(position);

    if (request != null) {
      // Populate the view with summarized data on the current request
      requestHolder.hotlineName.setText(request.getBotName());
      requestHolder.assigneeName.setText(assigneeName(request));
      requestHolder.requestStatus.setText(StringUtils.capitalize(request.getStatus()));
      requestHolder.statusIcon.setText(statusTextResId(request.getStatus()));
      // When no owner contact is found, ownerLabel falls back to the not-assigned label.
      Contact ownerContact = AccountManager.getInstance().requireAccountData().getContactByTalkerId(request.getOwnerId());
      requestHolder.ownerName.setText(ownerLabel(ownerContact));

      if (request.getMessages() != null) {
        // Only the first message is shown. Its highlights drive both the bold ranges and whether
        // the match count appears.
        Message requestMessage = request.getMessages().get(0);

        if (requestMessage != null) {
          requestHolder.requestBody.setText(buildHighlightedText(senderLine(requestMessage), requestMessage.getBody(), requestMessage.getSearchHighlights().getBody()));

          if (requestMessage.getSearchHighlights().getBody() != null &&
              requestMessage.getSearchHighlights().getBody().size() > 0) {
            // Shows request.getTotal rather than the number of highlight pairs. With no highlights
            // the label is cleared, so a recycled row loses its old text.
            requestHolder.matchesText.setText(matchesLabel(request.getTotal()));
          } else {
            requestHolder.matchesText.setText("");
          }
          // The timestamp is formatted as an abbreviated month and day of month.
          requestHolder.requestTimestamp.setText(formatDate(request.getTimestamp()));
        }

        // The avatar is bound only when the layout has an avatar container and the request has
        // messages.
        if (requestHolder.avatarContainer != null) {
          AvatarBinder.bindAvatar(requestHolder.avatarText, requestHolder.avatarImage, request);
        }
      }

      // The listener captures this bind's request, and each rebind replaces it.
      requestHolder.requestsLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String title = assigneeName(request);
          Intent intent = RequestDetailsActivity.createIntent(context, 0, request.getDetailsUrl(), title);
          context.startActivity(intent);
          // Save the query/search text on click of search result
          SearchQueryPrefs.saveSearchQuery(query);
        }
      });
    }

    return view;
  }

  /**
   * Bolds each [start, length] range in the message, then prepends the header only if every range
   * was valid. For example, header "3:05 PM A B : " with message "please reset" and [7, 5] bolds
   * indexes 7 to 12 ("reset") and returns the header followed by the message.
   */
  private SpannableStringBuilder buildHighlightedText(String headerString, String messageString, List<List<Integer>> highlights) {

    SpannableStringBuilder headerText = new SpannableStringBuilder(headerString);
    SpannableStringBuilder messageText = new SpannableStringBuilder(messageString);
    // emphasize matched items as appropriate
    // List of array of integers which contains startIndex and Length of matches

    if (highlights != null && highlights.size() > 0) {

      for (int matchIndex = 0; matchIndex < highlights.size(); matchIndex++) {

        int startIndex = highlights.get(matchIndex).get(0);
        int endIndex = highlights.get(matchIndex).get(1) + startIndex;

        // An out-of-range pair is reported to Crashlytics, and the message comes back without the
        // header but with the spans added so far. When there are no highlights the header is also
        // left out.
        if (startIndex > -1 && endIndex > -1 && endIndex >= startIndex && endIndex <= messageText.length()) {
          messageText.setSpan(new StyleSpan(Typeface.BOLD), startIndex,
              endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
          FirebaseCrashlytics.getInstance().recordException(new IndexOutOfBoundsException("Search highlight indices out of bounds " +
              "startIndex= " + startIndex + "endIndex= " + endIndex + "text " + messageText));
          return messageText;
        }
      }

      return headerText.append(messageText);
    } else {
      return messageText;
    }
  }

  private String formatTime(long millis) {
    // The pattern "h:mm a" gives a 12-hour time such as 3:05 PM in the default locale.
    SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
    return dateFormat.format(new Date(millis));
  }

  private String formatDate(long millis) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
    return dateFormat.format(new Date(millis));
  }

  /**
   * The trailing " : " separates this line from the message body when buildHighlightedText joins
   * them.
   */
  private String senderLine(Message message) {
    return formatTime(message.getTimestamp().getMillis()) + " " + message.getTalker().getFirstName() +
        " " + message.getTalker().getLastName() + " : ";
  }

  /**
   * Matches case-insensitively, so "Active" and "ACTIVE" both select the active icon. Any other
   * status, including an unknown value, gets the pending icon.
   */
  private int statusTextResId(String status) {
    int statusIcon = 0;

    if (status.compareToIgnoreCase("active") == 0) {
      statusIcon = R.string.active_request_text_icon;
    } else if (status.compareToIgnoreCase("closed") == 0) {
      statusIcon = R.string.closed_request_text_icon;
    } else if (status.compareToIgnoreCase("claimed") == 0) {
      statusIcon = R.string.claimed_request_text_icon;
    } else {
      statusIcon = R.string.pending_request_text_icon;
    }
    return statusIcon;
  }

  /**
   * Builds the creator's full name, or an empty string when there is no creator. It is used both
   * for the row and as the details screen title.
   */
  private String assigneeName(RequestInfo request) {
    return request.getCreator() != null ? request.getCreator().getFirstName() + " " + request.getCreator().getLastName() : "";
  }

  private String ownerLabel(Contact contact) {
    if (contact != null) {
      return context.getString(R.string.search_results_owner_name, contact.getDisplayName());
    } else {
      return context.getString(R.string.search_results_owner_not_assigned);
    }
  }

  /**
   * Counts of 0 and 1 use the single-match string and larger counts use the plural one; for
   * example, 3 selects search_results_matches_text.
   */
  private String matchesLabel(int numberOfmatches) {
    int matches = numberOfmatches;
    if (matches <= 1) {
      return context.getString(R.string.search_results_single_match_text, matches);
    } else {
      return context.getString(R.string.search_results_matches_text, matches);
    }
  }

  /**
   * ViewHolder to recycle elements in the search result list
   */
  class SearchRequestViewHolder {
    LinearLayout requestsLayout;
    TextView hotlineName;
    RelativeLayout avatarContainer;
    TextView avatarText;
    ImageView avatarImage;
    TextView assigneeName;
    TextView ownerName;
    TextView requestStatus;
    TextView statusIcon;
    TextView requestBody;
    TextView matchesText;
    TextView requestTimestamp;
  }
}
