/*
 * Screen for picking contacts to add to an existing conversation, whose id comes from
 * newInstance's arguments. onCreate loads the member ids and their addresses from the store. The
 * addresses keep members out of search results, and the ids seed the suggestions loader and the
 * exclusion list sent with each search. The suggestions list and the search results are shown one
 * at a time through the show and hide overrides. While resumed, the screen shows an
 * invitation-link banner for shareable conversations and watches for this conversation's deletion;
 * the add action saves unsaved recipients, passes their ids to the app and finishes the activity
 * with RESULT_OK.
 */
package com.prividor.android.conversation;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.prividor.android.R;
import com.prividor.android.activity.ComposeRecipientsFragment;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.api.Talker;
import com.prividor.android.compose.SelectableContactsAdapter;
import com.prividor.android.contacts.ContactNameField;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.AppLogger;
import app.model.ConversationDeletedEvent;
import app.core.util.CollectionUtils;
import app.cache.query.QueryResult;
import app.database.tables.ContactTable;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.core.TaskScheduler.DebouncedTask;
import app.util.ActivityTransitions;
import app.util.KeyboardUtils;

public class AddMembersFragment extends ComposeRecipientsFragment {

  private static final String tag = AddMembersFragment.class.getSimpleName();
  private static final String LINK_COPIED_KEY = "linkCopied";
  private static final String SELECTED_CONVERSATION_KEY = "conversationId";
  /**
   * Addresses of the conversation's active members, filled in onCreate and checked by
   * isTalkerAllowed; it starts as an empty set rather than null for any check made earlier.
   */
  Set<String> existingAddresses = new HashSet<>();
  private ListView suggestionsList;
  private SelectableContactsAdapter suggestionsAdapter;
  private String conversationName;
  private String invitationLink;
  /**
   * Set once the invitation link has been copied and saved in the instance state, so a recreated
   * screen shows the copied banner without copying again.
   */
  private boolean linkCopied;
  private long conversationId;
  private MenuItem addMemberMenuItem;
  /**
   * Contact ids of the current participants, loaded in onCreate; collectSelectedIds and the
   * suggestions loader both read it, so neither may run before onCreate.
   */
  long[] memberIds;
  /**
   * Loads suggestions through the app dispatcher: process builds a sort holder from the store
   * using the member ids and the store's contact name field, and deliver hands it to the
   * suggestions adapter as its selection.
   */
  private final DebouncedTask<Void, ContactTable.ContactSortHolder> contactsLoaderCallbacks
    = new DebouncedTask<Void, ContactTable.ContactSortHolder>() {
    @Override
    public ContactTable.ContactSortHolder process(Void values) {
      ContactNameField nameField = getStore().getContactsSource();
      return new ContactTable.ContactSortHolder(getStore().findConversationsByIds(20, memberIds),
        nameField);
    }

    @Override
    public void deliver(ContactTable.ContactSortHolder talkers, Void input) {
      suggestionsAdapter.setSelection(talkers);
    }
  };

  /**
   * The conversation id goes into the arguments so onCreate can read it back after the system
   * recreates the fragment.
   */
  public static AddMembersFragment newInstance(long conversationId) {
    AddMembersFragment newFragment = new AddMembersFragment();
    Bundle args = new Bundle();
    args.putLong(SELECTED_CONVERSATION_KEY, conversationId);
    newFragment.setArguments(args);

    return newFragment;
  }

  @Override
  protected boolean isTalkerAllowed(Talker talker) {
    // Rejects any talker whose address already belongs to a member, so current members never show
    // up as addable.
    return !existingAddresses.contains(talker.getAddress());
  }

  @Override
  protected QueryResult createLoader(String query) {
    // Searches exclude both the current members and the recipients already picked.
    return createRequest(query, false, collectSelectedIds());
  }

  @Override
  protected void updateActionState() {
    updateAddMenuItem(addMemberMenuItem);
  }

  protected long[] collectSelectedIds() {
    // Builds the member ids followed by the picked recipients' ids; with three members and two
    // recipients the array has five slots, indexes 0 to 2 copied from memberIds and 3 and 4 filled
    // by the loop.
    long[] ids = Arrays.copyOf(memberIds, memberIds.length + recipientsManager.recipientCount());
    int i = memberIds.length;
    for (Contact v : recipientsManager.getRecipients()) {
      ids[i++] = v.getId();
    }
    return ids;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      linkCopied = savedInstanceState.getBoolean(LINK_COPIED_KEY, false);
    }

    // A missing argument gives conversation id 0.
    conversationId = getArguments().getLong(SELECTED_CONVERSATION_KEY, 0);
    memberIds = getStore().getParticipantContactIds(conversationId);
    ConversationInfo conversationInfo = getStore().getConversationRecordById(conversationId);
    // The name may be null when no record exists; it becomes the first line of the copied and
    // shared link text.
    conversationName = conversationInfo != null ? conversationInfo.getDisplayName() : null;
    existingAddresses = CollectionUtils.toAddressSet(
      getStore().queryContacts(ContactTable.ContactQuery.ACTIVE.whereIdIn(memberIds)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle state) {
    setHasOptionsMenu(true);
    View view = inflater.inflate(R.layout.fragment_add_members, root, false);
    // The adapter must exist before the loader is started, because the loader's deliver step
    // writes into it.
    suggestionsAdapter = new SelectableContactsAdapter(getContextOrApp(), currentRecipients, 3);
    getApp().getDispatcher().execute(contactsLoaderCallbacks, null);
    bindRecipientViews(view);
    setupSuggestionsList(view);
    bindContactsList(view);
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(LINK_COPIED_KEY, linkCopied);
  }

  private void setupSuggestionsList(View view) {
    suggestionsList = view.findViewById(R.id.compose_suggestedContacts_list);
    suggestionsList.setAdapter(suggestionsAdapter);
    suggestionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
        Object item = adapterView.getItemAtPosition(i);
        if (item instanceof Contact) {
          toggleRecipient((Contact) item);
        }
      }
    });

    KeyboardUtils.hideKeyboardOnScroll(suggestionsList);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the adapter's selection with the view, so the next onCreateView starts from a fresh
    // load.
    suggestionsAdapter.setSelection((ContactTable.ContactSortHolder) null);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with the register call in onResume, so deletion events are only handled while the
    // screen is resumed.
    getApp().getEventBus().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    AppLogger.logResourceMessage(R.string.screen_conversations_addMembers);
    // Banner state and suggestions are rebuilt on each resume, which also re-reads the
    // conversation's share URL.
    showInvitationLinkBanner();
    showSuggestions();
    recipientsEditText.requestFocus();
    getApp().getEventBus().register(this);
    ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
    if (toolbarActivity != null) {
      toolbarActivity.setToolbarTitle(getString(R.string.add_members_label));
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.add_members_menu, menu);
    // Kept for updateActionState, which may run before the menu exists and therefore tolerates a
    // null item.
    addMemberMenuItem = menu.findItem(R.id.add_member);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Looks the item up in the menu being prepared rather than relying on the stored field.
    updateAddMenuItem(menu.findItem(R.id.add_member));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.add_member) {
      addSelectedMembers();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void hideResults() {
    super.hideResults();
    // showSuggestions is called only while the list is hidden, and it calls hideResults only while
    // the results list is visible, so the two methods do not call each other endlessly.
    if (suggestionsList.getVisibility() != View.VISIBLE) {
      showSuggestions();
    }
  }

  @Override
  protected void refreshAdapter() {
    suggestionsAdapter.notifyDataSetChanged();
  }

  @Override
  protected void showResults() {
    super.showResults();
    // Hide the "suggestions" when performing a search.
    if (suggestionsList.getVisibility() == View.VISIBLE) {
      hideSuggestions();
    }
  }

  public void hideSuggestions() {
    suggestionsList.setVisibility(View.GONE);
  }

  public void showSuggestions() {
    suggestionsList.setVisibility(View.VISIBLE);
    // Visibility is set before hideResults runs, so hideResults sees the list as visible and does
    // not call back here.
    if (filteredContactsList.getVisibility() == View.VISIBLE) {
      hideResults();
    }
  }

  private void addSelectedMembers() {
    // Unsaved recipients are written to the store first, so the ids read next are stored contact
    // ids.
    resolveUnsavedContacts();
    long[] conversationParticipantIds = getSelectedContactIds();
    // With nothing selected the screen stays open and only a warning is logged.
    if (conversationParticipantIds.length == 0) {
      AppLogger.logWarning(tag, "At least one contact must be selected");
      return;
    }

    getApp().addTalkersToConversation(conversationId, conversationParticipantIds);
    Activity activity = getActivity();
    // Reports success to the caller before closing the screen.
    activity.setResult(Activity.RESULT_OK);
    activity.finish();
  }

  @Override
  protected void bindRecipientViews(View view) {
    super.bindRecipientViews(view);
    ((TextView) view.findViewById(R.id.compose_recipients_to)).setText(
      getResources().getString(R.string.composer_recipients_add));
  }

  private void updateAddMenuItem(MenuItem item) {
    if (item != null) {
      // Enabled only while at least one recipient is picked.
      item.setEnabled(hasRecipients());
    }
  }

  /**
   * Called from the event bus; if this conversation is deleted while the screen is open, the
   * result is cleared and the conversation is closed.
   */
  public void onEventMainThread(ConversationDeletedEvent event) {
    if (event.getConversationId() == conversationId) {
      ConversationFragment.setConversationResult(getActivity(), null);
      ConversationFragment.closeConversation(getActivity());
    }
  }

  private void resolveUnsavedContacts() {
    List<Contact> contacts = recipientsManager.getRecipients();
    for (int i = 0; i < contacts.size(); i++) {
      Contact contact = contacts.get(i);
      // An id of zero or less marks a contact not yet in the store; the saved copy replaces it at
      // the same index, so recipient order is kept.
      if (contact.getId() <= 0) {
        Contact savedContact = getStore().saveContact(contact);
        contacts.remove(i);
        contacts.add(i, savedContact);
      }
    }
  }

  /**
   * Switches the banner to its copied state and, unless linkCopied is already set, puts the
   * conversation name and link on the clipboard as plain text. The long-click handler calls this
   * before setting linkCopied, so the first copy reaches the clipboard; a restored screen with
   * linkCopied true only redraws the copied state.
   */
  private void copyInvitationLink() {
    View view = getView();
    // Nothing to update once the view has been destroyed.
    if (view == null) {
      return;
    }

    View banner = view.findViewById(R.id.add_members_invitation_link_banner);
    ImageView icon = banner.findViewById(R.id.add_members_invitation_link_banner_icon);
    TextView title = banner.findViewById(R.id.add_members_invitation_link_banner_title);
    TextView subtitle = banner.findViewById(R.id.add_members_invitation_link_banner_subtitle);
    AppCompatImageView action = banner.findViewById(R.id.add_members_invitation_link_banner_action);

    if (!linkCopied) {
      AppLogger.logResourceTrace(
        R.string.event_invitation_link_category,
        R.string.event_action_clicked,
        R.string.event_conversation_invitationLink_copied);

      ((ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("Acme Group Link", conversationName + "\n" + invitationLink));
    }

    icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.add_member_copied));
    title.setText(R.string.invitation_link_link_copied);
    subtitle.setText(R.string.add_members_invitation_link_banner_subtitle_copied);

    // The drawable is wrapped and mutated before tinting so the tint does not spread to other
    // users of the same share icon resource.
    Drawable shareIcon = androidx.core.graphics.drawable.DrawableCompat.wrap(
      ContextCompat.getDrawable(getContext(), R.drawable.ic_share_white_24dp));

    androidx.core.graphics.drawable.DrawableCompat.setTintList(
      shareIcon.mutate(),
      ContextCompat.getColorStateList(getContext(), R.color.prividor_blue_state_pressed_selector));

    action.setImageDrawable(shareIcon);
    // After copying, the action button opens a share chooser with the same name and link text.
    action.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppLogger.logResourceTrace(
          R.string.event_invitation_link_category,
          R.string.event_action_clicked,
          R.string.event_conversation_invitationLink_shared);

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
          conversationName + "\n" + invitationLink);

        startActivity(Intent.createChooser(intent,
          getResources().getString(R.string.invitation_link_share_chooser_title)));
      }
    });
  }

  private void showInvitationLinkBanner() {
    final View view = getView();
    ConversationInfo conversation = getStore().getConversationRecordById(conversationId);

    // No banner work is done for a missing view, an unknown conversation or one that cannot be
    // shared.
    if (view == null || conversation == null || !conversation.isShareable()) {
      return;
    }

    final View banner = view.findViewById(R.id.add_members_invitation_link_banner);
    ImageView icon = banner.findViewById(R.id.add_members_invitation_link_banner_icon);
    TextView title = banner.findViewById(R.id.add_members_invitation_link_banner_title);
    TextView subtitle = banner.findViewById(R.id.add_members_invitation_link_banner_subtitle);

    banner.setVisibility(View.VISIBLE);
    view.findViewById(R.id.add_members_invitation_link_banner_divider).setVisibility(View.VISIBLE);

    // A shareable conversation without a share URL gets the disabled banner and no long-press
    // copy.
    if (conversation.getShareUrl() == null) {
      icon.setImageDrawable(ContextCompat.getDrawable(getApp().getContext(), R.drawable.add_member_link_disabled));
      title.setText(R.string.add_members_invitation_link_banner_title_disabled);
      subtitle.setText(R.string.add_members_invitation_link_banner_subtitle_disabled);
    } else {
      invitationLink = conversation.getShareUrl();
      // After a restore the copied state is redrawn at once instead of waiting for a long press.
      if (linkCopied) {
        copyInvitationLink();
      } else {
        banner.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View view) {
            banner.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
              HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

            // Removing the listener makes the long press copy only once per banner view.
            banner.setOnLongClickListener(null);
            copyInvitationLink();
            linkCopied = true;
            return true;
          }
        });
      }
    }

    // A plain tap opens the invitation link screen whether the link is disabled, copyable or
    // already copied.
    banner.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startActivity(InvitationLinkActivity.createIntent(getActivity(), conversationId));
        ActivityTransitions.enterFromRight(getActivity());
      }
    });
  }
}
