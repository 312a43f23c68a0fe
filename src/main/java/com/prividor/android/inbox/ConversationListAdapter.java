/*
 * Feeds a list view with one row per Conversation, drawn from a list that the caller replaces
 * through updateConversations. getView recycles rows through a view holder kept as the view tag.
 * It sets the title and description, bolding search-highlight ranges in the description and
 * dropping the text before the first match. It then binds either a single avatar for one-to-one
 * conversations or a group icon. Account data from AccountManager supplies the local
 * ConversationInfo record used for avatars and for the Intent that opens ConversationActivity when
 * the name area is tapped, after which a search-result click is tracked.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.prividor.android.api.Conversation;
import com.prividor.android.conversation.ConversationActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.model2.ConversationInfo;
import app.util.AvatarBinder;

/**
 * Displays a summary list of conversations for users to select.
 */
public class ConversationListAdapter extends BaseAdapter {
  private static final String TAG = ConversationListAdapter.class.getSimpleName();
  private final LayoutInflater inflater;
  /**
   * May be null after updateConversations; getCount treats null as an empty list.
   */
  private List<Conversation> conversations;
  private Context context;


  /**
   * Both constructors record the context that the click listener uses to open a conversation.
   */
  public ConversationListAdapter(Context context) {
    this(context, new ArrayList<Conversation>());
    this.context = context;
  }

  public ConversationListAdapter(Context context, List<Conversation> conversations) {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.conversations = conversations;
    this.context = context;
  }

  /**
   * The query is only logged; rows take their highlight ranges from each Conversation, not from
   * this string.
   */
  public void updateConversations(List<Conversation> conversations, String query) {
    Log.d(TAG, "got query updated as :" + query);
    this.conversations = conversations;
    notifyDataSetChanged();
  }


  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public int getCount() {
    return conversations != null ? conversations.size() : 0;
  }

  @Override
  public Conversation getItem(int position) {
    return conversations.get(position);
  }

  @Override
  public long getItemId(int position) {
    return getItem(position).getId();
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {

    ConversationViewHolder cvh;

    // Reuse the recycled view if it is a conversation item, otherwise inflate a new one
    if (view != null && view.getId() == R.id.list_item_group_conversations) {
      // A view with the conversation row id is expected to carry the holder that was set when it
      // was inflated.
      cvh = (ConversationViewHolder) view.getTag();
    } else {
      view = inflater.inflate(R.layout.list_item_group_conversations, parent, false);
      cvh = new ConversationViewHolder();
      cvh.nameEmailContainer = view.findViewById(R.id.composer_name_email_container);
      cvh.titleView = view.findViewById(R.id.composer_name_or_title);
      cvh.descriptionView = view.findViewById(R.id.composer_email_or_participants);
      cvh.groupIcon = view.findViewById(R.id.conversation_group_icon);
      cvh.avatarContainer = view.findViewById(R.id.composer_contact_avatar_container);
      cvh.avatarText = view.findViewById(R.id.composer_contact_avatar);
      cvh.avatarImage = view.findViewById(R.id.composer_contact_avatar_image);
      view.setTag(cvh);
    }

    // Populate the view with summarized data on the current conversation
    final Conversation conversation = getItem(position);
    cvh.titleView.setText(titleOrParticipants(conversation));
    // Resets ellipsizing to END on every bind, because a recycled row may still have START from an
    // earlier short description.
    cvh.descriptionView.setEllipsize(TextUtils.TruncateAt.END);

    if (conversation.getDescription() != null) {

      SpannableStringBuilder descriptionText = descriptionWithHighlights(conversation);

      // A highlighted description of 20 characters or fewer is cut from the start instead. For
      // example, a 15-character trimmed snippet keeps its end visible, while a 40-character one
      // keeps END.
      if (descriptionText.length() <= 20) {
        cvh.descriptionView.setEllipsize(TextUtils.TruncateAt.START);
      }

      cvh.descriptionView.setText(descriptionText);
    } else {
      cvh.descriptionView.setText(conversation.getDisplayParticipants());
    }

    // Prefers the locally stored record for this remote id. When none exists, a ConversationInfo
    // is built from the Conversation itself so avatar binding still has data.
    ConversationInfo conversationInfo = AccountManager.getInstance().requireAccountData().getConversationRecordByRemote(conversation.getId());
    if (conversationInfo == null) {
      conversationInfo = ConversationInfo.fromConversation(conversation);
    }

    // One-to-one rows show the avatar and hide the group icon, and all other rows do the reverse.
    // Both branches set both visibilities because rows are recycled.
    if (conversation.isOneToOne()) {
      cvh.avatarContainer.setVisibility(View.VISIBLE);
      cvh.groupIcon.setVisibility(View.GONE);
      AvatarBinder.bindAvatar(cvh.avatarText, cvh.avatarImage, conversationInfo.findRelatedBuilder());
    } else {
      cvh.avatarContainer.setVisibility(View.GONE);
      cvh.groupIcon.setVisibility(View.VISIBLE);
      AvatarBinder.bindGroup(cvh.groupIcon, conversationInfo);
    }

    // Open the conversation when selected
    cvh.nameEmailContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View _view) {
        // Re-reads the item at click time using the position captured at bind, then looks up the
        // stored record by remote id to build the Intent.
        Conversation conversation = getItem(position);
        ConversationInfo conversationInfo = AccountManager
            .getInstance()
            .requireAccountData()
            .getConversationRecordByRemote(conversation.getId());

        Intent intent = ConversationActivity.createIntent(context, conversationInfo);
        ConversationListAdapter.this.context.startActivity(intent);
        AnalyticsEvents.trackSearchResultClick("group");
      }
    });

    return view;
  }

  /**
   * Falls back to the participant display string when the conversation has no title.
   */
  private static String titleOrParticipants(Conversation conversation) {
    return conversation.getTitle() != null ? conversation.getTitle() : conversation.getDisplayParticipants();
  }


  /**
   * Wraps the description and, only when the conversation carries search highlights, passes the
   * description ranges to applyHighlights for bolding and trimming.
   */
  private static SpannableStringBuilder descriptionWithHighlights(Conversation conversation) {

    SpannableStringBuilder descriptionText = new SpannableStringBuilder(conversation.getDescription());
    if (conversation.getSearchHighlights() == null) {
      return descriptionText;
    }

    List<List<Integer>> highlights = conversation.getSearchHighlights().getDescription();
    return applyHighlights(descriptionText, highlights);
  }


  // List of array of integers which contains startIndex and Length of matches
  private static SpannableStringBuilder applyHighlights(SpannableStringBuilder filtered, List<List<Integer>> highlights) {

    // Each pair is [start, length], and the end is start plus length. For example, [3, 3] on "my
    // big report" bolds indexes 3 to 6, which is "big". Trimming then leaves "big report" with
    // "big" still bold.
    if (highlights != null && highlights.size() > 0) {

      for (int matchIndex = 0; matchIndex < highlights.size(); matchIndex++) {

        int startIndex = highlights.get(matchIndex).get(0);
        int endIndex = highlights.get(matchIndex).get(1) + startIndex;

        // A range is applied only if it lies inside the text. The first bad pair is reported to
        // Crashlytics, and the text is returned untrimmed, keeping any bold spans already added.
        if (startIndex > -1 && endIndex > -1 && endIndex >= startIndex && endIndex <= filtered.length()) {
          filtered.setSpan(new StyleSpan(Typeface.BOLD), startIndex,
              endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
          FirebaseCrashlytics.getInstance().recordException(new IndexOutOfBoundsException("Search highlight indices out of bounds " +
              "startIndex= " + startIndex + "endIndex= " + endIndex + "text " + filtered));
          return filtered;
        }
      }
      // remove words before the first section of highlighted text.
      filtered = new SpannableStringBuilder(filtered.subSequence(highlights.get(0).get(0), filtered.length()));
    }

    return filtered;

  }

  /**
   * ViewHolder to recycle elements in the search result list
   */
  class ConversationViewHolder {
    LinearLayout nameEmailContainer;
    TextView titleView;
    TextView descriptionView;
    ImageView groupIcon;
    RelativeLayout avatarContainer;
    TextView avatarText;
    ImageView avatarImage;
  }
}
