/*
 * Runs the compose screen: the user picks recipients, sees suggested contacts and a presence line,
 * and sends a first message of text, media, audio or location. A KeyboardFragment child and the
 * panels swapped in below it post events on the app event bus, and each onEventMainThread handler
 * turns one event into a MessageInfo for startComposing. startComposing resolves recipients, sends
 * through the app and records the conversation id; MessageSentEvent or ConversationCreatedEvent
 * then opens the conversation and finishes the host. The argument Bundle carries focus, list
 * visibility and the default message across pause and resume. pendingRequest holds a message while
 * talkerLoader resolves recipients.
 */
package com.prividor.android.compose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.ComposeRecipientsFragment;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.api.Talker;
import com.prividor.android.api.TalkerEnvelope;
import com.prividor.android.audio.AudioRecordingFragment;
import com.prividor.android.contacts.ContactNameField;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.conversation.keyboard.BaseKeyboardFragment;
import com.prividor.android.conversation.keyboard.KeyboardFragment;
import com.prividor.android.conversation.keyboard.KeyboardStatePrefs;
import com.prividor.android.exceptions.ApiException;
import com.prividor.android.location.LocationFragment;
import com.prividor.android.people.TalkerLookupTask;
import com.prividor.android.photos.FilesFragment;
import com.prividor.android.photos.GalleryFragment;
import com.prividor.android.photos.ImageService;
import com.prividor.android.photos.PhotoAndVideoCaptureFragment;
import com.prividor.android.photos.PhotoAndVideoConfirmationActivity;
import com.prividor.android.photos.PhotoMarkupActivity;
import com.prividor.android.photos.PhotoSelectionActivity;

import app.core.AccountManager;
import app.core.AppLogger;
import app.cache.query.ConversationStore;
import app.cache.query.QueryResult;
import app.database.tables.ContactTable.ContactSortHolder;
import app.model.links.UriHolder;
import app.model.SendTextEvent;
import app.model.LocationModeEvent;
import app.model.VoiceModeEvent;
import app.model.ConversationCreatedEvent;
import app.model.CameraModeEvent;
import app.model.FilesModeEvent;
import app.model.GalleryModeEvent;
import app.model.MessageSentEvent;
import app.location.PrividorLocationHolder;
import app.media.uri.MarkedUpImageEvent;
import app.media.uri.MediaUri;
import app.common.core.events.photos.PhotoSelectionRequest;
import app.media.uri.PickedMediaEvent;
import app.core.util.Preconditions;
import app.core.util.StringUtils;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.core.TaskScheduler.DebouncedTask;
import app.util.ActivityTransitions;
import app.util.FileLinks;
import app.util.KeyboardUtils;
import app.util.MessageDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Compose screen built on the recipients base class. It is the input listener of its
 * KeyboardFragment, and it is the ActivityLauncher handed to ImageService.pickImageOrVideo when
 * the confirmation screen returns RESULT_BACK.
 */
public class ComposeFragment extends ComposeRecipientsFragment
        implements ImageService.ActivityLauncher, KeyboardFragment.InputListener {
    /**
     * Created in onCreateView from the current recipients and filled by contactsLoader.deliver.
     * refreshAdapter redraws it, and onDestroy clears its selection, so it lives past
     * onDestroyView as long as the fragment does.
     */
    private SelectableContactsAdapter contactsAdapter;
    @BindView(R.id.compose_presenceView) TextView _presenceMessageView;
    @BindView(R.id.fragment_below_keyboard) FrameLayout _frameLayoutBelowKeyboard;
    @BindView(R.id.compose_suggestedContacts_list) ListView _suggestedContactsList;
    @BindView(R.id.compose_recipients_plus_button) View _suggestedContactsButton;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView after the base
     * class has torn down its views.
     */
    private Unbinder unbinder;

    /**
     * Child fragment found by tag or newly made in initKeyboardFragment. onPause reads its message
     * field focus, and updateActionState animates its root.
     */
    private KeyboardFragment keyboardFragment;
    /**
     * Set only once a CameraModeEvent has shown the capture panel. Until then hasActiveMedia skips
     * it and asks only the keyboard.
     */
    private PhotoAndVideoCaptureFragment captureFragment;
    /**
     * Set by the FilesModeEvent handler when the files panel is placed below the keyboard.
     */
    private FilesFragment filesFragment;

    /**
     * Read from the arguments in each onResume. Above 0 the presence line shows the meeting-group
     * text, and openConversation may mark that meeting dismissed.
     */
    private long meetingGroupId;
    /**
     * Message held when startComposing finds recipients still being looked up.
     * talkerLoader.deliver passes it back to startComposing; it stays in place until the next
     * deferral overwrites it.
     */
    private MessageInfo pendingRequest;
    /**
     * Re-read from the arguments in each onResume. When it is non-empty, startComposing always
     * takes the conversation path, even for a single recipient.
     */
    private String externalId;

    /**
     * Set to true at the end of onResume so the first setKeyboardActive(false) after resuming does
     * not pull focus to the recipients editor. updateFocusState resets it to false on every call.
     */
    private boolean ignoreFocusChange;

    /**
     * Loads the suggested contacts off the dispatcher. Its result replaces the adapter selection,
     * and onDestroy clears that selection with null.
     */
    private DebouncedTask<Void, ContactSortHolder> contactsLoader =
            new DebouncedTask<Void, ContactSortHolder>() {
                @Override
                public ContactSortHolder process(Void token) {
                    final ConversationStore store = getStore();
                    ContactNameField contactsSource = store.getContactsSource();
                    // Pairs the conversations the store returns with the store's contact name
                    // source; the adapter sorts suggestions from this holder.
                    return new ContactSortHolder(
                            store.findConversationsByIds(20, (long[]) null), contactsSource);
                }
                @Override
                public void deliver(ContactSortHolder result, Void token) {
                    contactsAdapter.setSelection(result);
                }
            };

    /**
     * Run once for each recipient whose address is not a valid email, with that contact as the
     * token (see resolveRecipients). process fetches the talker by address off the main thread,
     * and deliver swaps in the stored contact and retries the pending message.
     */
    private DebouncedTask<Contact, TalkerEnvelope> talkerLoader = new DebouncedTask<Contact, TalkerEnvelope>() {
        // Volatile because process writes it on the dispatcher's thread and deliver reads it on
        // the main thread.
        private volatile ApiException lookupError;

        @Override
        public TalkerEnvelope process(Contact contact) {
            // Cleared first so an error left over from an earlier lookup is not reported for this
            // one.
            lookupError = null;
            try {
                // An ApiException is kept for deliver, which reports it on the main thread, and
                // falls through to the null return below.
                return getApp().getApiClient().fetchTalkerWithEmailAddress(contact.getAddress());
            } catch (ApiException e) {
                lookupError = e;
            }
            return null;
        }

        @Override
        public void deliver(TalkerEnvelope talkerEnvelope, Contact existing) {
            // A null envelope ends the attempt and nothing is sent. The toast appears only when an
            // exception was recorded, so a lookup that merely returned nothing stays silent.
            if (talkerEnvelope == null) {
                // Read and cleared together, so each recorded error is reported at most once.
                ApiException error = lookupError;
                lookupError = null;
                if (error != null) {
                    Toast.makeText(getActivity(), getString(R.string.message_send_failed_toast), Toast.LENGTH_LONG).show();
                }
                return;
            }
            // The placeholder is replaced only if it is still selected; either way the pending
            // message is retried below.
            if (isSelected(existing.getId())) {
                Contact contact = Contact.fromTalker(talkerEnvelope.getTalker());
                Contact stored = getStore().saveContact(contact);
                long userId = getStore().getOwnContactId();
                // The looked-up talker is the signed-in user, so a dialog explains this and no
                // message is sent.
                if (stored.getId() == userId) {
                    String errorText = getResources().getString(
                            R.string.composer_personal_link_username_is_you,
                            getSelectedComposables().get(0).getAddress());

                    new AlertDialog.Builder(getActivity())
                            .setMessage(errorText)
                            .setNeutralButton(R.string.ok, null)
                            .create().show();

                    return;
                }
                // The stored contact has a positive id, so the next resolveRecipients pass skips
                // it.
                recipientsManager.replaceRecipient(existing.getId(), stored);
            }
            // startComposing calls resolveRecipients again. For example, with one unresolved name
            // the first send dispatches this loader and saves the request, this deliver replaces
            // the recipient, and the retry now finds every id positive and sends.
            startComposing(pendingRequest);
        }
    };

    // ~ Factory methods.

    public static ComposeFragment newInstance(long[] contactIds,
                                              ArrayList<RecipientInfo> addresses,
                                              String title,
                                              boolean showContacts,
                                              String defaultMessage,
                                              boolean allowsOneToOneConversations,
                                              long meetingGroupId,
                                              String externalId) {
        // Packs the parameters under the argument keys that onResume, onPause and the title and
        // one-to-one getters read back.
        ComposeFragment fragment = new ComposeFragment();
        Bundle args = new Bundle();
        args.putBoolean("showContacts", showContacts);
        // Initial focus follows the list: the recipients field when suggestions are shown,
        // otherwise the message field.
        if (showContacts) {
            args.putInt("focusedViewId", R.id.compose_recipients_edit_text);
        } else {
            args.putInt("focusedViewId", R.id.replyBarEditText);
        }
        // Null and empty collections are both left out, so readers see only a missing key for
        // either.
        if (contactIds != null && contactIds.length > 0) {
            args.putLongArray("selectedContactIds", contactIds);
        }
        if (addresses != null && addresses.size() > 0) {
            args.putParcelableArrayList("selectedComposableContacts", addresses);
        }
        if (title != null) {
            args.putString("title", title);
        }
        if (defaultMessage != null) {
            args.putString("defaultMessage", defaultMessage);
        }
        args.putBoolean("allowsOneToOneConversations", allowsOneToOneConversations);
        // Always stored, so 0 reaches onResume when there is no meeting group.
        args.putLong("meetingGroupId", meetingGroupId);
        // A missing key makes onResume read null, which startComposing treats like an empty id.
        if (externalId != null) {
            args.putString("externalId", externalId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Recomputes the presence line after the base class updates, since it depends on the current
     * recipient count.
     */
    @Override protected void onSearchUpdated() {
        super.onSearchUpdated();
        updatePresenceMessage();
    }

    /**
     * Search results and suggestions never show together: showing results hides suggestions here,
     * and showSuggestedContacts hides results.
     */
    @Override protected void showResults() {
        super.showResults();
        hideSuggestedContacts();
    }

    @Override public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // View setup order matters: the keyboard child must exist before setUpSuggestedContacts
        // attaches swipe-to-dismiss to it.
        View root = inflater.inflate(R.layout.fragment_compose, container, false);
        unbinder = ButterKnife.bind(this, root);
        initKeyboardFragment();
        bindRecipientViews(root);
        bindContactsList(root);

        // The adapter has to exist before contactsLoader is dispatched, since its deliver writes
        // to the adapter.
        contactsAdapter = new SelectableContactsAdapter(
                getContextOrApp(), recipientsManager.getRecipients(), 1);
        getApp().getDispatcher().execute(contactsLoader, null);
        setUpSuggestedContacts();
        return root;
    }

    private void initKeyboardFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Reusing a child already registered under the tag keeps its state when the view is
        // recreated, and replace then puts it back into its container.
        keyboardFragment = (KeyboardFragment) fragmentManager.findFragmentByTag(KeyboardFragment.TAG);
        if (keyboardFragment == null) {
            keyboardFragment = new KeyboardFragment();
        }
        keyboardFragment.setInputListener(this);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.keyboard_fragment, keyboardFragment, KeyboardFragment.TAG);
        // commit only schedules the transaction, so the child attaches later on the main thread.
        transaction.commit();
    }

    private void setUpSuggestedContacts() {
        _suggestedContactsList.setAdapter(contactsAdapter);

        _suggestedContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only Contact rows toggle a recipient; any other item type is ignored.
                Object o = parent.getItemAtPosition(position);
                if (o instanceof Contact) {
                    toggleRecipient((Contact) o);
                }
            }
        });

        // Lets the keyboard child dismiss the suggestion list by swipe.
        keyboardFragment.attachSwipeToDismiss(_suggestedContactsList);

        _suggestedContactsButton.setOnClickListener(new View.OnClickListener() {
            // Shows the list and brings up the soft keyboard on the recipients field, so the user
            // can type or tap a suggestion.
            @Override public void onClick(View v) {
                showSuggestedContacts();
                KeyboardUtils.showKeyboard(recipientsEditText);
            }
        });
    }

    /**
     * Picks the first matching case, so a bot always shows the do-not-disturb text and a contact
     * that is both verified and deactivated shows the verified text. The display name is formatted
     * into the chosen string.
     */
    private void showPresenceForTalker(Contact talker) {
        int resId;
        if (talker.isBot()) {
            resId = R.string.composer_presenceView_do_not_disturb_text;
        } else if (talker.isApp() || talker.isVerified()) {
            resId = R.string.composer_presenceView_verified_app_text;
        } else if (talker.isDeactivated()) {
            resId = R.string.deactivated_user_no_longer_on_zinc;
        } else {
            resId = R.string.composer_presenceView_unverified_text;
        }
        _presenceMessageView.setText(getString(resId, talker.getDisplayName()));
        _presenceMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Decides in order: meeting group, then anything but exactly one recipient hides the line,
     * then an existing conversation hides it. A known creation time shows presence at once;
     * otherwise a lookup by address runs, and its onTalkerLoaded shows presence if that recipient
     * is still the only one.
     */
    protected void updatePresenceMessage() {
        if (meetingGroupId > 0) {
            showMeetingGroupMessage();
            return;
        }
        if (getRecipients().size() != 1) {
            hidePresenceMessage();
            return;
        }
        final Contact contact = getRecipients().get(0);
        final ConversationStore store = getStore();
        if (store.hasConversationRecord(contact.getId())) {
            hidePresenceMessage();
        } else if (contact.getCreatedAt() > 0) {
            // A creation time above 0 means the contact's flags are already filled, so no lookup
            // is needed.
            showPresenceForTalker(contact);
        } else {
            new ContactLookupTask().execute(contact.getAddress());
        }
    }

    protected void hidePresenceMessage() {
        _presenceMessageView.setVisibility(View.GONE);
    }

    protected void showMeetingGroupMessage() {
        _presenceMessageView.setText(R.string.composer_presenceView_meetingGroup_text);
        _presenceMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the base class when the recipient selection changes, so the suggestion rows redraw
     * their selected state.
     */
    @Override protected void refreshAdapter() {
        contactsAdapter.notifyDataSetChanged();
    }

    public void showSuggestedContacts() {
        _suggestedContactsList.setVisibility(View.VISIBLE);
        hideResults();
    }

    public void hideSuggestedContacts() {
        _suggestedContactsList.setVisibility(View.GONE);
    }

    public boolean isSuggestedContactsShown() {
        return this.getSuggestedContactsList().getVisibility() == View.VISIBLE;
    }

    public ListView getSuggestedContactsList() {
        return _suggestedContactsList;
    }

    /**
     * The adapter outlives the view, so its selection is dropped only when the fragment itself is
     * destroyed.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        contactsAdapter.setSelection(null);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Reports only the recipients field; focus in the message field does not count.
     */
    @Override public boolean isKeyboardShowing() {
        return recipientsEditText.isFocused();
    }

    @Override public void onPause() {
        super.onPause();
        // Unregistered here and re-registered in onResume, so the onEventMainThread handlers only fire
        // between those two calls.
        getApp().getEventBus().unregister(this);
        Bundle args = getArguments();
        // Focus and list visibility are written back into the arguments so that onResume restores the
        // same state. A value of 0 means nothing was focused.
        if (recipientsEditText.hasFocus()) {
            args.putInt("focusedViewId", R.id.compose_recipients_edit_text);
        } else if (keyboardFragment.getMessageEditText().hasFocus()) {
            args.putInt("focusedViewId", R.id.replyBarEditText);
        } else {
            args.putInt("focusedViewId", 0);
        }
        // Saved from the current visibility, which overrides the value newInstance wrote.
        args.putBoolean("showContacts", isSuggestedContactsShown());
    }

    @Override public void onResume() {
        super.onResume();
        getApp().getEventBus().register(this);
        AppLogger.logResourceMessage(R.string.screen_composer);
        Bundle args = getArguments();

        final String title = args.getString("title");
        // The host must be a ToolbarActivity, or this cast throws; a detached fragment skips the
        // toolbar update.
        final ToolbarActivity activity = (ToolbarActivity) getActivity();
        if (activity != null) {
            // A missing or empty title hides the toolbar instead of showing a blank title.
            if (!StringUtils.isNullOrEmpty(title)) {
                activity.setToolbarTitle(title);
            } else {
                activity.hideToolbar();
            }
        }

        if (args.getBoolean("showContacts")) {
            showSuggestedContacts();
        } else {
            hideSuggestedContacts();
        }

        String defaultMessage = args.getString("defaultMessage");
        if (defaultMessage != null) {
            keyboardFragment.setMessageText(defaultMessage);
            // Removed after first use, so later resumes do not overwrite what the user has typed.
            args.remove("defaultMessage");
        }

        int focusedViewId = args.getInt("focusedViewId");
        if (focusedViewId == R.id.compose_recipients_edit_text) {
            recipientsEditText.requestFocus();
        } else if (focusedViewId == R.id.replyBarEditText || defaultMessage != null) {
            keyboardFragment.focusMessageEdit();
        }

        // Defaults to 0, which disables the meeting-group handling.
        meetingGroupId = args.getLong("meetingGroupId", 0);
        updatePresenceMessage();
        ignoreFocusChange = true;

        externalId = getArguments().getString("externalId", null);
    }

    /**
     * Calls the children's back handlers in order: the keyboard is asked only when there is no
     * capture panel or it did not handle the press.
     */
    public boolean hasActiveMedia() {
        return (captureFragment != null && captureFragment.handleBackPressed()) ||
                keyboardFragment != null && keyboardFragment.handleBackPress();
    }

    /**
     * Gaining focus clears results and suggestions and offers the plus button. Losing focus hides
     * the button as INVISIBLE, so it keeps its layout space.
     */
    @Override public void onFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            hideResults();
            hideSuggestedContacts();
            showSuggestedContactsButton();
        } else {
            hideSuggestedContactsButton();
        }
    }

    private void showSuggestedContactsButton() {
        _suggestedContactsButton.setVisibility(View.VISIBLE);
    }

    private void hideSuggestedContactsButton() {
        _suggestedContactsButton.setVisibility(View.INVISIBLE);
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override public void bindRecipientViews(View root) {
        super.bindRecipientViews(root);
        // Recipient chips collapse whenever the recipients field loses focus.
        recipientsManager.setCollapseWhenUnfocused(true);
    }

    @Override protected QueryResult createLoader(String filter) {
        long[] ids = getSelectedContactIds();
        // Passes whether the selection is empty along with the selected ids, so the query reflects
        // the current selection.
        return createRequest(filter, ids.length == 0, ids);
    }

    @Override public void searchTalkers(String filter) {
        super.searchTalkers(filter);
        // Typing a search replaces the suggestion list with results.
        hideSuggestedContacts();
    }

    @Override protected void onGroupClicked(ConversationInfo row) {
        // Picking an existing group opens it directly instead of composing.
        openConversation(row);
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateActionState();
    }

    @Override protected void updateActionState() {
        // The keyboard is shown only while at least one recipient is selected, and each text
        // change rechecks this.
        keyboardFragment.animateRootVisibility(hasRecipients());
    }

    /**
     * The panel below the keyboard is visible only while the keyboard is active.
     */
    @Override public void setKeyboardActive(boolean active) {
        if (active) {
            setBelowKeyboardVisible(true);
        } else {
            setBelowKeyboardVisible(false);
        }
        updateFocusState(active);
    }

    private void updateFocusState(boolean active) {
        // When the keyboard closes while the message field has focus, focus moves back to the
        // recipients editor, except on the first call after onResume.
        if (!active && keyboardFragment.getMessageEditText().hasFocus() && !ignoreFocusChange) {
            recipientsManager.focusEditorAndShowKeyboard(false);
        }
        ignoreFocusChange = false;
    }

    private void setBelowKeyboardVisible(boolean visible) {
        _frameLayoutBelowKeyboard.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Alpha is set along with visibility, so a shown panel is always fully opaque.
        _frameLayoutBelowKeyboard.setAlpha(visible ? 1f : 0f);
    }

    /**
     * Like the other onEventMainThread handlers, runs only while resumed, and turns an event into
     * one message for startComposing. An event without a location is ignored.
     */
    public void onEventMainThread(PrividorLocationHolder holder) {
        if (holder.getLocation() == null) {
            return;
        }
        startComposing(MessageInfo.createLocation(holder.getLocation()));
    }

    public void onEventMainThread(MediaUri model) {
        Uri uri = model.getUri();
        if (uri == null) {
            return;
        }
        // A uri the photo manager cannot describe is dropped without sending.
        ImageService.ImageSource source = getApp().getPhotoManager().describeUri(uri);
        if (source == null) {
            return;
        }
        AppLogger.logInfo("ComposeFragment", "Photo Confirmed");
        startComposing(MessageInfo.createFileFromUri(uri, source.mimeType));
    }

    /**
     * Videos are sent at once with a saved frame. Images are sent directly when the event reports
     * status zero; otherwise they open the markup screen, whose result under request 31 comes back
     * through onActivityResult as a MarkedUpImageEvent and is sent then.
     */
    public void onEventMainThread(PickedMediaEvent event) {
        Uri uri = event.getUri();
        if (uri == null) {
            return;
        }
        ImageService.ImageSource source = getApp().getPhotoManager().describeUri(uri);
        if (ImageService.isDocumentSource(source)) {
            AppLogger.logInfo("ComposeFragment", "Video Confirmed");
            startComposing(MessageInfo.createVideo(source,
                    getApp().getPhotoManager().saveVideoFrame(getActivity(), source.uri)));
        } else {
            AppLogger.logInfo("ComposeFragment", "Photo Confirmed");
            if (event.isStatusZero()) {
                startComposing(MessageInfo.createImageFromSource(source));
            } else {
                // Saves the keyboard input mode before leaving for the markup activity.
                KeyboardStatePrefs.saveState(getContext(), keyboardFragment.getInputMode());
                // Annotation is offered only for supported images that are not GIFs.
                boolean canAnnotate = ImageService.isSupportedNonGifSource(source);
                // The only difference between the three launches is the source label: Gallery,
                // Camera or none, chosen from the event's codes.
                if (event.isCode101()) {
                    startActivityForResult(
                            PhotoMarkupActivity.createIntentWithPreview(event.getUri(),
                                    canAnnotate, event.isStatusOne(),"Gallery"), 31);
                } else if (event.isCode102()){
                    startActivityForResult(
                            PhotoMarkupActivity.createIntentWithPreview(event.getUri(),
                                    canAnnotate, event.isStatusOne(),"Camera"), 31);
                } else {
                    startActivityForResult(
                            PhotoMarkupActivity.createIntentWithPreview(event.getUri(),
                                    canAnnotate, event.isStatusOne(), null), 31);
                }
                ActivityTransitions.enterFromBottom(getActivity());
            }
        }
    }

    public void onEventMainThread(UriHolder uriHolder) {
        if (uriHolder.getUri() == null) {
            return;
        }
        // Builds an audio source for the recorded uri and sends it as an audio message.
        ImageService.ImageSource source = getApp().getPhotoManager().createAudioSource(uriHolder.getUri());
        startComposing(MessageInfo.createAudio(source));
    }

    public void onEventMainThread(SendTextEvent info) {
        if (info.getText() == null) {
            return;
        }
        MessageInfo requestInfo = MessageInfo.createText(info.getText());
        // Carries the event's nonce onto the request so the sent text keeps it.
        requestInfo.setNonce(info.getNonce());
        startComposing(requestInfo);
    }

    public void onEventMainThread(MarkedUpImageEvent event) {
        Uri uri = event.getUri();
        if (uri == null) {
            return;
        }
        // Sends the marked-up image, described again from its uri.
        startComposing(MessageInfo.createImageFromSource(
                getApp().getPhotoManager().describeUri(uri)));
    }

    public void onEventMainThread(PhotoSelectionRequest request) {
        // Uses request 31, so the chosen result takes the same marked-up image path in
        // onActivityResult.
        startActivityForResult(PhotoSelectionActivity.createIntent(request.getValue(), null), 31);
    }

    /**
     * Request to open the specified conversation.
     * @param event a length value holding a conversation identifier
     */
    public void onEventMainThread(ConversationCreatedEvent event) {
        // openConversation ignores a null record, so an unknown id does nothing.
        openConversation(getApp().requireAccountData().getConversationRecordById(event.getConversationId()));
    }

    public void onEventMainThread(MessageSentEvent error) {
        // Only ApiException errors count as failures here; any other error, or none, opens the
        // conversation.
        ApiException apiError = null;
        if (error.getError() instanceof ApiException) {
            apiError = (ApiException) error.getError();
        }
        if (apiError != null) {
            // The failed conversation is deleted locally before the error is shown.
            getApp().requireAccountData().deleteConversation(error.getConversationId());
            // Only the deactivated_talkers code with a message gets its own dialog; every other
            // API error goes to the app's auth error handling.
            if ("deactivated_talkers".equals(apiError.getErrorCode()) &&
                    apiError.getMessage() != null) {
                final MessageDialogFragment.AlertDialogBuilder dialogBuilder = new MessageDialogFragment.AlertDialogBuilder(getActivity());
                dialogBuilder.setTitle(R.string.group_compose_error_title);
                dialogBuilder.setCanceledOnTouchOutside(true);
                dialogBuilder.setMessage(apiError.getMessage());
                dialogBuilder.setNegativeButton(R.string.ok);
                dialogBuilder.create().show(getChildFragmentManager(), "createConversationFailed");

            } else {
                getApp().handleAuthError(apiError);
            }
        } else {
            openConversation(getApp().requireAccountData().getConversationRecordById(error.getConversationId()));
        }
    }

    /**
     * Opens the given conversation and finishes the hosting activity.
     * @param conversation the conversation to open; ignored when null
     */
    private void openConversation(ConversationInfo conversation) {
        if (conversation == null) {
            return;
        }
        // Marks the next meeting dismissed only when this screen was opened for that meeting
        // group.
        if (meetingGroupId > 0 && getStore().getNextMeetingId() == meetingGroupId) {
            getStore().setNextMeetingDismissed();
        }
        Activity activity = getActivity();
        Intent intent = ConversationActivity.createIntent(activity, conversation);
        activity.startActivity(intent);
        // RESULT_OK is set before finishing, so the caller of this screen receives it.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * The panel handlers share one pattern: reuse the child under its tag or create it, size it to
     * the keyboard height from the event, and replace whatever is in the below-keyboard container.
     * The tag must match between find and replace, or each event creates a new panel.
     */
    public void onEventMainThread(FilesModeEvent event) {
        FragmentManager fragmentManager = getChildFragmentManager();
        filesFragment = (FilesFragment) fragmentManager.findFragmentByTag("FilesFragment");
        if (filesFragment == null) {
            filesFragment = new FilesFragment();
        }
        filesFragment.setKeyboardHeight(event.getValue());

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_below_keyboard, filesFragment, "FilesFragment");
        transaction.commit();
    }

    public void onEventMainThread(LocationModeEvent event) {
        FragmentManager fragmentManager = getChildFragmentManager();
        BaseKeyboardFragment locationFragment = (LocationFragment) fragmentManager.findFragmentByTag("LocationFragment");
        if (locationFragment == null) {
            locationFragment = new LocationFragment();
        }
        locationFragment.setKeyboardHeight(event.getValue());

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_below_keyboard, locationFragment, "LocationFragment");
        transaction.commit();
    }

    public void onEventMainThread(GalleryModeEvent event) {
        FragmentManager fragmentManager = getChildFragmentManager();
        GalleryFragment galleryFragment = (GalleryFragment) fragmentManager.findFragmentByTag("GalleryFragment");
        if (galleryFragment == null) {
            galleryFragment = new GalleryFragment();
        }
        galleryFragment.setKeyboardHeight(event.getValue());
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_below_keyboard, galleryFragment, "GalleryFragment");
        transaction.commit();

        // Asks the gallery panel to apply its height right after the transaction is committed.
        galleryFragment.updateLayoutHeight();
    }

    public void onEventMainThread(VoiceModeEvent event) {
        FragmentManager fragmentManager = getChildFragmentManager();
        BaseKeyboardFragment audioFragment = (AudioRecordingFragment) fragmentManager.findFragmentByTag(" AudioRecordingFragment");
        if (audioFragment == null) {
            audioFragment = new AudioRecordingFragment();
        }
        audioFragment.setKeyboardHeight(event.getValue());
        // Voice and camera panels are also told the keyboard is visible before they are shown.
        audioFragment.setKeyboardVisible(true);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_below_keyboard, audioFragment, " AudioRecordingFragment");
        transaction.commit();
    }

    public void onEventMainThread(CameraModeEvent event) {
        FragmentManager fragmentManager = getChildFragmentManager();
        captureFragment = (PhotoAndVideoCaptureFragment) fragmentManager.findFragmentByTag("PhotoAndVideoCaptureFragment");
        if (captureFragment == null) {
            captureFragment = new PhotoAndVideoCaptureFragment();
        }
        captureFragment.setKeyboardHeight(event.getValue());
        // Keeps the capture panel in a field so hasActiveMedia can offer it back presses.
        captureFragment.setKeyboardVisible(true);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_below_keyboard, captureFragment, "PhotoAndVideoCaptureFragment");
        transaction.commit();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLogger.logInfo("ComposeFragment", "onActivityResult %s %s", requestCode, resultCode);

        // Recipients were lost; restore them from the arguments.
        if (recipientsManager.recipientCount() == 0) {
            // Restores recipients from the arguments first, so any send triggered below has
            // someone to send to.
            this.restoreState(getArguments());
        }

        // Routing by request code: 35 or 7 with data is a file pick; 31 is a marked-up image to
        // send; 11 is the confirmation screen. For example, an image picked under 35 opens
        // confirmation under 11; on OK it becomes a PickedMediaEvent, which either sends or opens
        // markup under 31.
        if ((requestCode == 35 || requestCode == 7)
                && resultCode == Activity.RESULT_OK
                && intent.getData() != null) {
            handleFileSelected(intent);
        } else if (requestCode == 31
                && resultCode == Activity.RESULT_OK) {
            onEventMainThread(new MarkedUpImageEvent(intent.getData()));
        } else if (requestCode == 11) {
            if (resultCode == PhotoAndVideoConfirmationActivity.RESULT_BACK) {
                // RESULT_BACK from confirmation reopens the picker with this fragment as launcher.
                ImageService.pickImageOrVideo(this);
            } else if (resultCode == Activity.RESULT_OK) {
                onEventMainThread(new PickedMediaEvent(intent.getData()));
            }
        }
    }

    public void handleFileSelected(Intent intent) {
        AppLogger.logInfo("ComposeFragment", "File selected");
        // The permission is taken before the uri is read, so access to it persists.
        AccountManager.getInstance().getPhotoManager().takePersistableUriPermission(intent);
        Uri uri = intent.getData();
        ImageService.ImageSource source = getApp().getPhotoManager().getImageSource(intent);
        // Non-media files get a confirm dialog; images and videos go to the confirmation activity
        // under request 11.
        if (FileLinks.isFileMimeType(source.mimeType)) {
            confirmFileSend(source);
        } else {
            startActivityForResult(
                    PhotoAndVideoConfirmationActivity.createIntent(getActivity(), uri, getTitle(), true), 11);
        }
    }

    private String getTitle() {
        return getArguments().getString("title");
    }

    private boolean hasTitle() {
        return getArguments().getString("title") != null;
    }

    public boolean allowsOneToOneConversations() {
        // Defaults to true when the key is missing, although newInstance always writes it.
        return getArguments().getBoolean("allowsOneToOneConversations", true);
    }

    private void confirmFileSend(ImageService.ImageSource source) {
        // Builds the summary once; the dialog shows it, and Send passes it through the MediaUri
        // handler.
        String fileSummary = FileLinks.buildFileMessage(source.uri, source.mimeType, getContext());
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setMessage(fileSummary).setTitle(getContext().getString(R.string.send_file_dialog_title))
                .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //nothing todo: user has clicked "Cancel" in confirmation dialog
                    }
                })
                .setPositiveButton(getContext().getString(R.string.send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {//user has clicked "Send" in confirmation dialog
                        onEventMainThread(new MediaUri(source.uri, fileSummary, source.mimeType));
                    }
                });
        adb.show();
    }

    /**
     * Returns null when sending is deferred; otherwise returns the stored record for the new
     * conversation.
     */
    private ConversationInfo startComposing(MessageInfo request) {
        // Some recipients are still being looked up; the request is retried once they are resolved.
        if (resolveRecipients()) {
            pendingRequest = request;
            return null;
        }
        long[] ids = getSelectedContactIds();
        Preconditions.checkArgument(ids.length > 0, "At least one contact must be selected!");
        long conversationId;
        // The one-to-one path needs all four conditions. For example, ids {42} with no title and
        // no externalId goes to the talker; the same id with a title goes to a titled
        // conversation.
        if (ids.length == 1 && allowsOneToOneConversations() && !hasTitle() && StringUtils.isNullOrEmpty(externalId)) {
            conversationId = getApp().sendMessageToTalker(ids[0], request);
        } else {
            conversationId = getApp().sendMessageToConversation(ids, request, getTitle(), externalId);
        }
        // Records the new conversation id with the activity tracker as pending.
        getApp().getActivityTracker().setPendingId(conversationId);
        return getApp().requireAccountData().getConversationRecordById(conversationId);
    }

    private boolean resolveRecipients() {
        boolean resolving = false;
        for (int ii = 0; ii < recipientsManager.recipientCount(); ii++) {
            Contact contact = recipientsManager.getRecipients().get(ii);
            // A positive id means the contact is already stored and needs nothing.
            if (contact.getId() > 0) {
                continue;
            }
            if (Contact.isValidEmail(contact.getAddress())) {
                ConversationStore store = getStore();
                contact = store.saveContact(contact);
                // Replacing at the same index keeps the list size, so the loop bound stays valid.
                recipientsManager.replaceRecipientAt(ii, contact);
            } else {
                getApp().getDispatcher().execute(talkerLoader, contact);
                resolving = true;
            }
        }
        return resolving;
    }

    /**
     * Shows presence for a single recipient whose contact details were not yet loaded; it is
     * started by updatePresenceMessage with the recipient's address.
     */
    private class ContactLookupTask extends TalkerLookupTask {
        @Override protected void onTalkerLoaded(Talker talker) {
            // A result that arrives after the view is gone or hidden is ignored.
            if (!isContentReady() || !isVisible()) {
                return;
            }
            // An address-less talker means the link cannot be used, so a toast is shown and the
            // screen goes back.
            if (talker.getAddress() == null) {
                Toast.makeText(getActivity(),
                        getString(com.prividor.android.R.string.composer_personal_link_username_invalid),
                        Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
                return;
            }
            List<Contact> contacts = getRecipients();
            if (contacts.size() != 1) {
                return;
            }
            Contact contact = contacts.get(0);
            // Drops a stale result if the lone recipient changed while the lookup ran; addresses
            // are compared without case.
            if (!contact.getAddress().equalsIgnoreCase(address)) {
                return;
            }
            showPresenceForTalker(Contact.fromTalker(talker));
        }

        /**
         * When no talker is found, the presence line is left as it is.
         */
        @Override protected void onTalkerNotFound() {
        }
    }

}
