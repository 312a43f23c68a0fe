/*
 * Shows one conversation's messages in a list stacked from the end and sends the user's actions
 * out to the app. Every change ends in reload: a send, an event from the bus, or a server fetch
 * finishing through ReloadSubscriber. reload runs loadTask, which reads the store into a new
 * TimelineData off the main thread; deliver swaps it in, rebinds the header and banners, and
 * redraws the adapter. The timeline field is the state shared by the adapter, the view holders'
 * query methods and the handlers. The fragment is on the event bus only between onResume and
 * onPause, and onDestroyView cancels loadTask before the views are unbound.
 */
package com.prividor.android.conversation;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.api.Actions;
import com.prividor.android.audio.AudioRecordingFragment;
import com.prividor.android.conversation.actionpanel.ActionPanelActivity;
import com.prividor.android.conversation.adapters.viewholders.AudioPrimaryViewHolder;
import com.prividor.android.conversation.adapters.viewholders.AudioViewHolder;
import com.prividor.android.conversation.adapters.viewholders.CardViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ConversationViewHolder;
import com.prividor.android.conversation.adapters.viewholders.DefaultPrimaryViewHolder;
import com.prividor.android.conversation.adapters.viewholders.DefaultViewHolder;
import com.prividor.android.conversation.adapters.viewholders.EmailViewHolder;
import com.prividor.android.conversation.adapters.viewholders.EmojiPrimaryViewHolder;
import com.prividor.android.conversation.adapters.viewholders.EmojiViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ExpiredMessagesViewHolder;
import com.prividor.android.conversation.adapters.viewholders.FilesPortraitPrimaryViewHolder;
import com.prividor.android.conversation.adapters.viewholders.FilesViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ImageVideoPrimaryViewHolder;
import com.prividor.android.conversation.adapters.viewholders.LocationViewHolder;
import com.prividor.android.conversation.adapters.viewholders.NewMessagesViewHolder;
import com.prividor.android.conversation.adapters.viewholders.PhoneCallStatusViewHolder;
import com.prividor.android.conversation.adapters.viewholders.RoutePrimaryViewHolder;
import com.prividor.android.conversation.adapters.viewholders.RouteViewHolder;
import com.prividor.android.conversation.adapters.viewholders.StatusViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ThumbParentViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ThumbPrimaryParentViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ThumbPrimaryViewHolder;
import com.prividor.android.conversation.adapters.viewholders.ThumbViewHolder;
import com.prividor.android.conversation.adapters.viewholders.VoipCallStatusViewHolder;
import com.prividor.android.conversation.audio.AudioPlaybackController;
import com.prividor.android.conversation.audio.ConversationItemAnimator;
import com.prividor.android.conversation.audio.HotlineListAdapter;
import com.prividor.android.conversation.keyboard.BaseKeyboardFragment;
import com.prividor.android.conversation.keyboard.KeyboardFragment;
import com.prividor.android.conversation.keyboard.mention.MentionAdapter;
import com.prividor.android.files.ContentDetailActivity;
import com.prividor.android.location.LocationFragment;
import com.prividor.android.notifications.NotificationHelper;
import com.prividor.android.photos.FilesFragment;
import com.prividor.android.photos.GalleryFragment;
import com.prividor.android.photos.ImageService;
import com.prividor.android.photos.PhotoAndVideoCaptureFragment;
import com.prividor.android.photos.PhotoDetailActivity;
import com.prividor.android.photos.PhotoMarkupActivity;
import com.prividor.android.photos.VideoDetailActivity;
import com.prividor.android.realtime.PresenceOuterClass;
import com.prividor.android.share.ShareActivity;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.core.TaskScheduler;
import app.location.PrividorLocationHolder;
import app.media.uri.MediaUri;
import app.media.uri.PickedMediaEvent;
import app.model.SendTextEvent;
import app.model.ConversationSyncedEvent;
import app.model.LocationModeEvent;
import app.model.VoiceModeEvent;
import app.model.ConversationCreatedEvent;
import app.model.CameraModeEvent;
import app.model.FilesModeEvent;
import app.model.GalleryModeEvent;
import app.model.MessageReceivedEvent;
import app.model.TypingStartedEvent;
import app.model.CloseRequestEvent;
import app.model.LeaveGroupEvent;
import app.model.DeleteMessageEvent;
import app.model.MessageEditedEvent;
import app.model.MessageSentEvent;
import app.model.links.UriHolder;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.MessageInfo;
import app.realtime.presence.PresenceUpdate;
import app.registry.RequestManager;
import app.model2.RequestInfo;
import app.rx.ApiSubscriber;
import app.util.ActivityTransitions;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The timeline of one conversation, hosted by ConversationActivity, with the keyboard below it.
 * What the keyboard, the panels below it and the message dialogs post is handed to the account
 * manager, the message service and the request manager, which do the work.
 */
public class ConversationFragment extends BaseFragment
        implements KeyboardFragment.InputListener, FailedMessageMenuDialog.FailedMessageListener,
        HotlineListAdapter.HotlineListListener {
    /**
     * Messages read per page. messageLimit starts at this value and grows by it each time earlier
     * history is requested: 50, then 100, then 150.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Five minutes in milliseconds (300000), the widest gap between two messages from one sender
     * that still groups them.
     */
    private static final long GROUPING_MILLIS = 5 * 60 * 1000;

    @BindView(R.id.conversation_progressBar) ProgressBar _progressBar;
    @BindView(R.id.conversation_progress_indicator) View _loadingView;
    @BindView(R.id.conversation_error_failedToLoad) View _loadingErrorView;
    @BindView(R.id.group_call_banner) View _groupCallBanner;
    @BindView(R.id.group_call_banner_title) TextView _groupCallBannerTitle;
    @BindView(R.id.group_call_banner_subtitle) TextView _groupCallBannerSubtitle;
    @BindView(R.id.group_call_button_join_call) Button _groupCallButtonJoinCall;
    @BindView(R.id.group_call_banner_timer) TextView _groupCallBannerTimer;
    @BindView(R.id.group_call_banner_animation) ImageView _groupCallAnimationView;
    @BindView(R.id.voip_call_banner) View _voipCallBanner;
    @BindView(R.id.voip_call_banner_timer) TextView _voipCallBannerTimer;
    @BindView(R.id.voip_call_banner_animation) ImageView _voipCallBannerAnimationView;
    @BindView(R.id.active_request_banner) LinearLayout _activeRequestBanner;
    @BindView(R.id.active_request_time) TextView _requestElapsedTime;
    @BindView(R.id.active_request_time_unit) TextView _requestElapsedTimeUnit;
    @BindView(R.id.active_request_done_btn) ImageView _activeRequestDone;
    @BindView(R.id.active_request_banner_title) TextView _requestOwnerName;
    @BindView(R.id.active_request_change_owner) AppCompatImageView _changeOwnerButton;
    @BindView(R.id.search_view) SearchView _searchView;
    @BindView(R.id.lv_hotlines) ListView _hotlineResultView;
    @BindView(R.id.lv_talkers) ListView _talkerResultView;
    @BindView(R.id.searchResultsLayout) LinearLayout _searchResultLayout;
    @BindView(R.id.hotlinesLayout) LinearLayout _hotlineLayout;
    @BindView(R.id.talkersLayout) LinearLayout _talkerLayout;
    @BindView(R.id.active_banner_holder) RelativeLayout _activeBannerHolder;
    @BindView(R.id.request_assigned_title_text) TextView _requestAssignedTitleText;
    @BindView(R.id.active_request_change_owner_layout) LinearLayout activeRequestChangeOwnerLayout;
    @BindView(R.id.invitation_link_banner) View _invitationLinkBanner;
    @BindView(R.id.invitation_link_banner_icon) ImageView _invitationLinkBannerIcon;
    @BindView(R.id.invitation_link_banner_title) TextView _invitationLinkBannerTitle;
    @BindView(R.id.invitation_link_banner_subtitle) TextView _invitationLinkBannerSubtitle;
    @BindView(R.id.invitation_link_banner_action) AppCompatImageButton _invitationLinkBannerShareIcon;
    @BindView(R.id.action_bar_conversation_title) TextView _titleView;
    @BindView(R.id.action_bar_conversation_title_mute) AppCompatTextView _titleViewMute;
    @BindView(R.id.action_bar_conversation_details) TextView _detailsTextView;
    @BindView(R.id.action_bar_conversation_dnd_text) AppCompatTextView _detailsDnDLabel;
    @BindView(R.id.fragment_below_keyboard) FrameLayout _frameLayoutBelowKeyboard;
    @BindView(R.id.participants_list_view) ListView _participantsListView;
    @BindView(R.id.conversationMessageList) RecyclerView _messageListView;
    @BindView(R.id.ptr_layout) SwipeRefreshLayout _swipeRefreshLayout;

    /**
     * Returned by ButterKnife.bind and used once, in onDestroyView, to release the bound views.
     */
    private Unbinder unbinder;
    private KeyboardFragment keyboardFragment;
    private PhotoAndVideoCaptureFragment captureFragment;
    private ConversationLayoutManager layoutManager;
    /**
     * Final and created with the fragment, so it survives view recreation; it reads all rows
     * through the fragment's methods from timeline.
     */
    private final MessageAdapter adapter = new MessageAdapter();
    /**
     * Created on the first text change, because it needs the keyboard's edit text; nulled in
     * onDestroyView so a new view gets a new editor.
     */
    private MentionEditor mentionEditor;
    private MentionAdapter mentionAdapter;
    private HotlineListAdapter hotlineAdapter;
    private HotlineListAdapter talkerAdapter;
    private AudioPlaybackController playback;
    /**
     * Starts as an empty TimelineData so the adapter and getters have something to read before the
     * first load; each delivered load replaces it.
     */
    private TimelineData timeline = new TimelineData();
    /**
     * Local id of the message whose time and receipts are shown, or 0 when none is selected.
     */
    private long selectedMessageId;
    /**
     * Server id of the conversation, set in onResume. It is 0 when the stored record is missing or
     * has no server id, and then every server fetch and real-time subscription is skipped.
     */
    private long remoteId;
    /**
     * The newest message id already reported as read, so markRead reports each id only once.
     */
    private long markedReadId;
    /**
     * How many recent messages loadTask reads. It only grows, so history already shown stays in
     * the list after a reload.
     */
    private int messageLimit = PAGE_SIZE;
    /**
     * A single instance, so updateTypingIndicator can cancel a pending run before it posts the
     * next.
     */
    private final Runnable typingUpdater = new Runnable() {
        @Override
        public void run() {
            updateTypingIndicator();
        }
    };

    /**
     * Reads the conversation, its latest messages (or those around a searched message) and its
     * participants from the store off the main thread.
     */
    private final TaskScheduler.DebouncedTask<Long, TimelineData> loadTask = new TaskScheduler.DebouncedTask<Long, TimelineData>() {
        @Override
        public TimelineData process(Long conversationId) {
            // Runs on the dispatcher's worker, so it reads only the store, the arguments and
            // messageLimit, never views. A missing record yields null, which deliver treats as the
            // conversation being gone.
            ConversationInfo conversation = getStore().getConversationRecordById(conversationId);
            if (conversation == null) {
                return null;
            }
            // A searched message id, 0 when none, centres the page on that message instead of
            // ending it at the newest one.
            long searchMessageId = getArguments().getLong("searchMessageId");
            List<MessageInfo> messages = searchMessageId != 0
                    ? getStore().getMessagesAround(conversationId, messageLimit, searchMessageId)
                    : getStore().getRecentMessages(conversationId, messageLimit);
            return new TimelineData(conversation, messages, getStore().getConversationContacts(conversationId),
                    getStore().getActiveParticipations(conversationId), getStore().getParticipantContactIds(conversationId));
        }

        @Override
        public void deliver(TimelineData result, Long conversationId) {
            // The view can be destroyed while the task runs, leaving the bound views null; the
            // result is then dropped.
            if (_messageListView == null) {
                return;
            }
            _loadingView.setVisibility(View.GONE);
            // Loading either way ends both the first-load indicator and a pull-to-refresh spinner.
            _swipeRefreshLayout.setRefreshing(false);
            if (result == null) {
                // The conversation is gone, left or removed.
                closeConversation(getActivity());
                return;
            }
            // Checked before timeline is replaced, because isAtBottom compares against the old
            // list size. For example, a reader at the end of 50 messages who gets a load of 51 is
            // scrolled to position 50.
            boolean wasAtBottom = isAtBottom();
            timeline = result;
            timeline.applyParticipations();
            bindConversation();
            adapter.notifyDataSetChanged();
            if (wasAtBottom) {
                _messageListView.scrollToPosition(Math.max(0, getMessageListSize() - 1));
            }
            // Whether the list shows its end is known once it is laid out.
            _messageListView.post(new Runnable() {
                @Override
                public void run() {
                    markRead();
                }
            });
        }
    };

    /**
     * The intent's extras are copied into the arguments, so later reads such as searchMessageId
     * and defaultMessage see the opening intent. conversationId and action are written afterwards
     * and override any extras with the same names.
     */
    public static ConversationFragment newInstance(long localId, long remoteId, Intent intent) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        args.putLong("conversationId", localId);
        args.putString("action", intent.getAction());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hands the conversation, or null when it is gone, back to the screen that opened the activity.
     */
    public static void setConversationResult(Activity activity, ConversationInfo conversation) {
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("conversation", conversation));
        }
    }

    public static void closeConversation(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    public static void notifyConversationRemoved(FragmentActivity activity, ConversationInfo conversation) {
        setConversationResult(activity, null);
    }

    /**
     * "Active now" for an available talker, otherwise how long ago the talker was last seen.
     */
    public static String formatPresence(PresenceOuterClass.Presence.AvailableStatus status, DateTime timestamp) {
        Context context = AccountManager.getInstance().getContext();
        // Any status other than AVAILABLE formats the timestamp as relative time, so the timestamp
        // must then be non-null.
        if (status == PresenceOuterClass.Presence.AvailableStatus.AVAILABLE) {
            return context.getString(R.string.presence_active_now);
        }
        return context.getString(R.string.presence_last_active,
                DateUtils.getRelativeTimeSpanString(timestamp.getMillis()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding comes first, because every @BindView field below is null until ButterKnife.bind
        // runs.
        View root = inflater.inflate(R.layout.fragment_conversation, container, false);
        unbinder = ButterKnife.bind(this, root);
        // Set up before the list because attachSwipeToDismiss, further down, needs the keyboard
        // fragment.
        initKeyboardFragment();
        mentionAdapter = new MentionAdapter(getContextOrApp(), R.layout.list_item_mention);
        playback = new AudioPlaybackController(null);

        layoutManager = new ConversationLayoutManager(getContextOrApp());
        // Stacking from the end keeps a short conversation at the bottom of the list, next to the
        // keyboard.
        layoutManager.setStackFromEnd(true);
        _messageListView.setLayoutManager(layoutManager);
        _messageListView.setItemAnimator(new ConversationItemAnimator(this));
        _messageListView.setAdapter(adapter);
        // The listener's load callback and pull-to-refresh both lead to loadEarlierMessages; an
        // idle scroll leads to markRead.
        _messageListView.addOnScrollListener(new EndlessScrollListener(layoutManager, 5) {
            @Override
            public void onScrollIdle() {
                markRead();
            }

            @Override
            public void onLoadMore(int page, int firstVisibleItem) {
                loadEarlierMessages();
            }
        });
        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEarlierMessages();
            }
        });
        keyboardFragment.attachSwipeToDismiss(_messageListView);
        _titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActionPanel();
            }
        });
        return root;
    }

    private void initKeyboardFragment() {
        // After recreation the child fragment manager already holds the restored keyboard under
        // its tag, and that instance is reused. The listener is set again because it must point at
        // this fragment instance.
        keyboardFragment = (KeyboardFragment) getChildFragmentManager().findFragmentByTag(KeyboardFragment.TAG);
        if (keyboardFragment == null) {
            keyboardFragment = new KeyboardFragment();
        }
        keyboardFragment.setInputListener(this);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.keyboard_fragment, keyboardFragment, KeyboardFragment.TAG).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so none of the onEventMainThread handlers run while the
        // fragment is paused.
        getApp().getEventBus().register(this);
        long conversationId = getConversationId();
        getApp().getActivityTracker().setPendingId(conversationId);
        AnalyticsEvents.trackConversationTimelineView(conversationId);
        keyboardFragment.setConversationId(conversationId);
        ConversationInfo stored = getStore().getConversationRecordById(conversationId);
        // Looked up afresh on each resume, so a conversation that got a server id while paused
        // starts fetching and subscribing.
        remoteId = stored == null ? 0 : stored.getRemoteId();
        keyboardFragment.userId = remoteId;

        String defaultMessage = getArguments().getString("defaultMessage");
        if (defaultMessage != null) {
            keyboardFragment.setMessageText(defaultMessage);
            // Removed after use so a later resume does not put the text back into the field.
            getArguments().remove("defaultMessage");
        }
        // A reply action focuses the message field once, and the action is dropped for the same
        // reason.
        if ("prividor.intent.action.REPLY".equals(getArguments().getString("action"))) {
            keyboardFragment.focusMessageEdit();
            getArguments().remove("action");
        }
        if (remoteId != 0) {
            getApp().getRealTimeClient().subscribeToInteractionTopic(Long.toString(remoteId));
            // This conversation's notifications are dismissed once it is on screen.
            NotificationHelper.cancelNotificationFor(getContextOrApp(), remoteId);
        }
        // The store is read at once and read again when the server fetch ends, so stored messages
        // show without waiting for the network.
        reload();
        fetchRecentMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume registered: the bus, the pending id and the interaction topic.
        getApp().getEventBus().unregister(this);
        getApp().getActivityTracker().clearPendingId(getConversationId());
        if (remoteId != 0) {
            getApp().getRealTimeClient().unsubscribeToInteractionTopic(Long.toString(remoteId));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled before unbind so that no delivery arrives afterwards; deliver also checks for
        // the null views that unbind leaves.
        loadTask.cancel();
        playback.release();
        mentionEditor = null;
        unbinder.unbind();
    }

    private long getConversationId() {
        return getArguments().getLong("conversationId");
    }

    private void reload() {
        // Every refresh path leads here; the task is given the conversation id and reads the rest
        // itself.
        getApp().getDispatcher().execute(loadTask, getConversationId());
    }

    /**
     * Asks the server for what came after the newest stored message, or around the searched one;
     * the repository stores them, and the store is read again.
     */
    private void fetchRecentMessages() {
        // A conversation without a server id has nothing to fetch.
        if (remoteId == 0) {
            return;
        }
        // remoteId is non-zero only when onResume found this record, so the conversation is
        // expected here.
        ConversationInfo conversation = getStore().getConversationRecordById(getConversationId());
        ConversationMessagesRepository repository = new ConversationMessagesRepository();
        long searchMessageId = getArguments().getLong("searchMessageId");
        (searchMessageId != 0 ? repository.fetchAroundMessages(conversation.getRemoteId(), searchMessageId)
                : repository.fetchAfterMessages(conversation.getRemoteId(), conversation.getLatestSynchronizedRemoteMessageId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReloadSubscriber<List<MessageInfo>>());
    }

    /**
     * Shows one page more of the stored history, after asking the server for the page before the
     * oldest message shown.
     */
    private void loadEarlierMessages() {
        // Raised first, so whichever reload follows, immediate or after the fetch, reads the
        // larger page: 50 shown becomes 100.
        messageLimit += PAGE_SIZE;
        // Without a server id, or with no message shown, there is no oldest remote id to page back
        // from, so only the store is read again.
        if (remoteId == 0 || getMessageListSize() == 0) {
            reload();
            return;
        }
        // Position 0 is the oldest message shown, because the list ends with the newest one.
        new ConversationMessagesRepository().fetchBeforeMessages(remoteId, getMessageAt(0).getRemoteId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReloadSubscriber<List<MessageInfo>>());
    }

    private void bindConversation() {
        ConversationInfo conversation = timeline.getConversation();
        // Runs after every delivered load, so the header and banners follow the stored
        // conversation.
        _titleView.setText(conversation.getDisplayName());
        // Group conversations list their participants here. One-to-one conversations leave the
        // line empty for the presence text set by the PresenceUpdate handler.
        _detailsTextView.setText(conversation.isOneToOne() ? null : conversation.getParticipants());
        _titleViewMute.setVisibility(conversation.isMuted() ? View.VISIBLE : View.GONE);
        if (conversation.isOneToOne()) {
            // The one-to-one subscription is requested again on each bind; its updates come back
            // as PresenceUpdate events.
            getApp().getRealTimeClient().subscribeToContactActiveStatus(timeline.getOtherParticipant().getAddress());
        }
        _groupCallBanner.setVisibility(conversation.hasCallStarted() ? View.VISIBLE : View.GONE);
        _groupCallBannerTitle.setText(conversation.getCurrentCallBannerMessage());
        RequestInfo request = RequestManager.getInstance().getRequestByConversation(conversation.getRemoteId());
        // The request banner needs both a request for this conversation and the manager reporting
        // it active; the elapsed time and unit are filled only then.
        boolean activeRequest = request != null && RequestManager.getInstance().hasActiveRequest(conversation.getRemoteId());
        _activeRequestBanner.setVisibility(activeRequest ? View.VISIBLE : View.GONE);
        if (activeRequest) {
            _requestElapsedTime.setText(RequestManager.getInstance().getElapsedString(request));
            _requestElapsedTimeUnit.setText(RequestManager.getInstance().getTimeUnit(request));
        }
    }

    /**
     * Marks the conversation read up to its newest message once the list shows its end.
     */
    private void markRead() {
        ConversationInfo conversation = timeline.getConversation();
        // All four must hold: a loaded conversation, a resumed fragment, the end of the list in
        // view, and a newest id not yet reported. With id 90 already reported, coming back to the
        // end sends nothing until id 91 arrives.
        if (conversation != null && isResumed() && isAtBottom() && markedReadId != conversation.getLastRemoteMessageId()) {
            markedReadId = conversation.getLastRemoteMessageId();
            getApp().updateParticipation(conversation, markedReadId);
        }
    }

    private void openActionPanel() {
        ConversationInfo conversation = timeline.getConversation();
        if (conversation == null) {
            return;
        }
        // Started with request code 8. Its result, whatever it is, falls into the last branch of
        // onActivityResult and reloads the timeline.
        startActivityForResult(conversation.isOneToOne()
                ? ActionPanelActivity.createContactIntent(getActivity(), conversation.getLocalId(), timeline.getOtherParticipant().getId())
                : ActionPanelActivity.createConversationIntent(getActivity(), conversation.getLocalId()), 8);
        ActivityTransitions.enterFromRight(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 31 is the photo markup screen started for a picked photo, and its result is sent
        // as an image. Result 7 goes down the picked-media path; result 35 keeps the URI
        // permission first and then goes down the file path.
        if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
            sendImage(getApp().getPhotoManager().describeUri(data.getData()));
        } else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            onEventMainThread(new PickedMediaEvent(data.getData()));
        } else if (requestCode == 35 && resultCode == Activity.RESULT_OK) {
            getApp().getPhotoManager().takePersistableUriPermission(data);
            onEventMainThread(new MediaUri(data.getData(), null, null));
        } else {
            reload();
        }
    }

    /**
     * Closes the panel below the keyboard or the reply first; true when one was open.
     */
    public boolean closeOpenPanels() {
        // The keyboard is asked only when the capture panel did not handle the back press.
        return (captureFragment != null && captureFragment.handleBackPressed())
                || (keyboardFragment != null && keyboardFragment.handleBackPress());
    }

    // ~ What the keyboard, the panels and the dialogs post.

    public void onEventMainThread(SendTextEvent info) {
        // Read from the store, so a text sent before the timeline has loaded is not lost.
        ConversationInfo conversation = getStore().getConversationRecordById(getConversationId());
        // Events are dropped when they belong to another conversation or when the record is not in
        // the store.
        if (info.getConversationId() != getConversationId() || conversation == null) {
            return;
        }
        // Mentions are null until the first text change has created the mention editor.
        getApp().sendTextWithMentions(conversation, info.getText(), mentionEditor == null ? null : mentionEditor.getMentions(),
                info.getNonce(), info.getReplyToId());
        // Reloaded at once so the outgoing message appears from the store before the server
        // answers.
        reload();
    }

    public void onEventMainThread(UriHolder uriHolder) {
        if (uriHolder.getUri() != null && timeline.getConversation() != null) {
            getApp().sendVideoMessage(timeline.getConversation(), getApp().getPhotoManager().createAudioSource(uriHolder.getUri()), 0);
            reload();
        }
    }

    public void onEventMainThread(PrividorLocationHolder holder) {
        if (holder.getLocation() != null && timeline.getConversation() != null) {
            getApp().sendLocationMessage(timeline.getConversation(), holder.getLocation(), 0);
            reload();
        }
    }

    public void onEventMainThread(MediaUri model) {
        // A null URI, or one the photo manager cannot describe, sends nothing.
        ImageService.ImageSource source = model.getUri() == null ? null : getApp().getPhotoManager().describeUri(model.getUri());
        if (source != null && timeline.getConversation() != null) {
            getApp().sendFileMessage(timeline.getConversation(), source, 0);
            reload();
        }
    }

    /**
     * A video is sent with a frame of it; a photo is sent at once or first opened for markup, whose
     * result comes back as request 31.
     */
    public void onEventMainThread(PickedMediaEvent event) {
        ImageService.ImageSource source = event.getUri() == null ? null : getApp().getPhotoManager().describeUri(event.getUri());
        if (source == null || timeline.getConversation() == null) {
            return;
        }
        if (ImageService.isDocumentSource(source)) {
            getApp().sendImagePairMessage(timeline.getConversation(), source,
                    getApp().getPhotoManager().saveVideoFrame(getActivity(), source.uri), 0);
            reload();
        } else if (event.isStatusZero()) {
            sendImage(source);
        } else {
            startActivityForResult(PhotoMarkupActivity.createIntentWithPreview(event.getUri(),
                    ImageService.isSupportedNonGifSource(source), event.isStatusOne(), null), 31);
            ActivityTransitions.enterFromBottom(getActivity());
        }
    }

    private void sendImage(ImageService.ImageSource source) {
        if (source != null && timeline.getConversation() != null) {
            getApp().sendImageMessage(timeline.getConversation(), source, 0);
            reload();
        }
    }

    public void onEventMainThread(CameraModeEvent event) {
        // The event's value is passed on as the keyboard height for the panel. The capture panel
        // is kept so closeOpenPanels can offer it the back press.
        captureFragment = (PhotoAndVideoCaptureFragment) showBelowKeyboard(new PhotoAndVideoCaptureFragment(), "PhotoAndVideoCaptureFragment", event.getValue());
        captureFragment.setKeyboardVisible(true);
    }

    public void onEventMainThread(GalleryModeEvent event) {
        showBelowKeyboard(new GalleryFragment(), "GalleryFragment", event.getValue());
    }

    public void onEventMainThread(FilesModeEvent event) {
        showBelowKeyboard(new FilesFragment(), "FilesFragment", event.getValue());
    }

    public void onEventMainThread(VoiceModeEvent event) {
        showBelowKeyboard(new AudioRecordingFragment(), "AudioRecordingFragment", event.getValue()).setKeyboardVisible(true);
    }

    public void onEventMainThread(LocationModeEvent event) {
        showBelowKeyboard(new LocationFragment(), "LocationFragment", event.getValue());
    }

    /**
     * Puts the panel tagged {@code tag} below the keyboard, reusing the one already there.
     */
    private BaseKeyboardFragment showBelowKeyboard(BaseKeyboardFragment created, String tag, int keyboardHeight) {
        // A panel already held under this tag, for example after recreation, is reused and the
        // newly created one is dropped.
        BaseKeyboardFragment panel = (BaseKeyboardFragment) getChildFragmentManager().findFragmentByTag(tag);
        if (panel == null) {
            panel = created;
        }
        panel.setKeyboardHeight(keyboardHeight);
        // replace leaves a single panel in the frame below the keyboard.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_below_keyboard, panel, tag).commit();
        return panel;
    }

    public void onEventMainThread(DeleteMessageEvent event) {
        // A message without a server id exists only in the store, so it is deleted locally and
        // never sent to the server.
        if (!event.getMessage().hasRemoteId()) {
            onDelete(event.getMessage().getLocalId());
            return;
        }
        new MessageService().deleteMessage(event.getMessage())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReloadSubscriber<MessageInfo>());
    }

    public void onEventMainThread(LeaveGroupEvent event) {
        ConversationInfo conversation = timeline.getConversation();
        // The conversation is left, then the screen closes.
        getApp().leaveConversationWithToast(conversation, conversation.getDisplayName());
        closeConversation(getActivity());
    }

    public void onEventMainThread(CloseRequestEvent event) {
        final RequestInfo request = timeline.getConversation() == null ? null
                : RequestManager.getInstance().getRequestByConversation(timeline.getConversation().getRemoteId());
        if (request == null) {
            return;
        }
        RequestManager.getInstance().getRequestService().closeRequest(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReloadSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean closed) {
                        // Dropped from the request manager before super.onNext reloads, so the
                        // rebind no longer finds the request.
                        RequestManager.getInstance().closeRequestById(request.getId());
                        super.onNext(closed);
                    }
                });
    }

    public void onEventMainThread(TypingStartedEvent event) {
        // Typing events carry the server conversation id, so they are compared against the remote
        // id.
        if (timeline.getConversation() != null && event.getConversationId() == timeline.getConversation().getRemoteId()) {
            updateTypingIndicator();
        }
    }

    /**
     * Shows who is typing, and looks again every half second until nobody is.
     */
    private void updateTypingIndicator() {
        if (_messageListView == null) {
            return;
        }
        // The text is rebuilt from the typing manager on every run, so it empties on its own once
        // nobody types, and the half-second polling then stops.
        String text = TypingIndicatorManager.getInstance().buildTypingText(timeline.getConversation().getRemoteId(),
                timeline.getParticipants(), getResources());
        // Removing first keeps at most one pending update, however many typing events arrive.
        _messageListView.removeCallbacks(typingUpdater);
        if (text.isEmpty()) {
            keyboardFragment.clearTypingIndicator();
        } else {
            keyboardFragment.showTypingIndicator(text);
            _messageListView.postDelayed(typingUpdater, 500);
        }
    }

    /**
     * The update's text is the address of the talker whose presence it carries.
     */
    public void onEventMainThread(PresenceUpdate update) {
        ConversationInfo conversation = timeline.getConversation();
        // Only one-to-one conversations, and only with a timestamp, because formatPresence reads
        // the timestamp for any status other than AVAILABLE.
        if (conversation != null && conversation.isOneToOne() && update.getTimestamp() != null
                && timeline.getOtherParticipant().getAddress().equals(update.getText())) {
            _detailsTextView.setText(formatPresence(update.getStatus(), update.getTimestamp()));
        }
    }

    public void onEventMainThread(ConversationCreatedEvent event) {
        reloadIf(event.getConversationId());
    }

    public void onEventMainThread(MessageSentEvent event) {
        reloadIf(event.getConversationId());
    }

    public void onEventMainThread(MessageReceivedEvent event) {
        reloadIf(event.getConversationId());
    }

    public void onEventMainThread(ConversationSyncedEvent event) {
        reloadIf(event.getConversationId());
    }

    public void onEventMainThread(MessageEditedEvent event) {
        reloadIf(event.getConversationId());
    }

    private void reloadIf(long conversationId) {
        // Only events for this conversation's local id trigger a reload.
        if (conversationId == getConversationId()) {
            reload();
        }
    }

    // ~ KeyboardFragment.InputListener

    /**
     * Keeps the mentions in step with the text, and lists the other participants whose name starts
     * with what follows the last "@" before the change's end; a tapped one is mentioned.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mentionEditor == null) {
            mentionEditor = new MentionEditor(keyboardFragment.getMessageEditText());
            _participantsListView.setAdapter(mentionAdapter);
            _participantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Contact contact = mentionAdapter.getItem(position);
                    // When another participant shares the first name (or address), the short name
                    // is inserted instead, to keep the mention unambiguous.
                    mentionEditor.mentionUser(contact, timeline.hasNameCollision(contact.getFirstNameOrAddress())
                            ? contact.getShortName() : contact.getFirstNameOrAddress());
                    _participantsListView.setVisibility(View.GONE);
                }
            });
        }
        mentionEditor.onTextChanged(start, before, count);
        // Only the text up to the end of the change counts. In "hi @Jo", typing the "o" (start 5,
        // count 1) gives typed "hi @Jo" and query "jo".
        String typed = s.subSequence(0, start + count).toString();
        // Without an "@", lastIndexOf returns -1 and the query becomes all of typed, but the check
        // below leaves the list empty.
        String query = typed.substring(typed.lastIndexOf('@') + 1).toLowerCase();
        List<Contact> found = new ArrayList<>();
        if (typed.contains("@")) {
            for (Contact contact : timeline.getParticipants()) {
                // The user's own contact is never offered. Others match when the full or last name
                // starts with the query, ignoring case.
                if (!isOwnSender(contact.getId()) && (contact.getFullName().toLowerCase().startsWith(query)
                        || contact.getLastName().toLowerCase().startsWith(query))) {
                    found.add(contact);
                }
            }
        }
        mentionAdapter.setParticipants(found);
        // The suggestion list shows only while there is at least one match.
        _participantsListView.setVisibility(found.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setKeyboardActive(boolean active) {
        _frameLayoutBelowKeyboard.setVisibility(active ? View.VISIBLE : View.GONE);
        _frameLayoutBelowKeyboard.setAlpha(active ? 1f : 0f);
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Focusing the message field scrolls to the newest message.
            _messageListView.scrollToPosition(Math.max(0, getMessageListSize() - 1));
        }
    }

    @Override
    public boolean isKeyboardShowing() {
        return keyboardFragment.getMessageEditText().hasFocus();
    }

    // ~ FailedMessageMenuDialog.FailedMessageListener

    @Override
    public void onCopyText(MessageInfo messageInfo) {
        copyMessage(messageInfo);
    }

    @Override
    public void onDelete(long messageId) {
        // Deletes only the stored copy, then reloads.
        getStore().deleteMessage(messageId);
        reload();
    }

    @Override
    public void onRetry(MessageInfo messageInfo) {
        getApp().resendMessage(timeline.getConversation(), messageInfo.getLocalId());
        reload();
    }

    @Override
    public void onRetryAll() {
        // Only failed messages in the loaded page are resent, followed by a single reload.
        for (MessageInfo message : timeline.getMessages()) {
            if (message.isFailed()) {
                getApp().resendMessage(timeline.getConversation(), message.getLocalId());
            }
        }
        reload();
    }

    // ~ Message actions, from the menus and the view holders.

    public void copyMessage(MessageInfo message) {
        ClipboardManager clipboard = (ClipboardManager) getContextOrApp().getSystemService(Context.CLIPBOARD_SERVICE);
        // The message body goes to the clipboard as plain text with no label.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, message.getBody()));
    }

    public void editMessage(MessageInfo message) {
        // Request 9; when the edit screen returns, onActivityResult reloads.
        startActivityForResult(EditMessageActivity.createIntent(getActivity(), message.getRemoteId()), 9);
    }

    public void replyToMessage(MessageInfo message) {
        keyboardFragment.showReplyTo(message);
        // The reply preview is shown first, then the field is focused for typing.
        keyboardFragment.focusMessageEdit();
    }

    public void forwardMessage(MessageInfo message) {
        startActivity(ShareActivity.createForwardIntent(getActivity(), message, getConversationId()));
    }

    public void deleteMessage(MessageInfo message) {
        DeleteMessageDialog dialog = new DeleteMessageDialog();
        dialog.setMessage(message);
        dialog.show(getChildFragmentManager(), "DeleteMessageDialog");
    }

    public void downloadMessage(MessageInfo message) {
        // The file is saved in the public Downloads directory under the message's download name,
        // and the system notifies the user when it completes.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(message.getContentUrl()))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, message.getDownloadFileName())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) getContextOrApp().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * A card button's postback goes to the card's own address with the action id.
     */
    public void sendPostback(final Actions action) {
        RequestManager.getInstance().getRequestService()
                .postCustomRequest(action.getUrl(), "action_id=" + action.getPayload().getActionId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReloadSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean sent) {
                        // The card's status is set from the result before the reload redraws it.
                        action.setStatus(sent ? "done" : "failed");
                        super.onNext(sent);
                    }
                });
    }

    /**
     * A failed message opens the retry menu, a media message its detail screen, and any other tap
     * selects or deselects the message to show its time and receipts.
     */
    public void onMessageClicked(MessageInfo message, View view, int position) {
        if (message.isFailed()) {
            // The dialog's second argument is true for group conversations.
            FailedMessageMenuDialog dialog = FailedMessageMenuDialog.newInstance(message.getLocalId(), !getConversation().isOneToOne());
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), "FailedMessageMenuDialog");
        } else if (message.isImage()) {
            startActivity(PhotoDetailActivity.createIntent(getActivity(), message.getLocalId(), message));
        } else if (message.isVideo()) {
            startActivity(VideoDetailActivity.createIntentForMessageId(getActivity(), message.getLocalId(), message));
        } else if (message.isFile()) {
            startActivity(ContentDetailActivity.createIntentForMessage(getActivity(), message));
        } else {
            // Tapping the selected message again clears the selection to 0, and tapping another
            // message moves it there. The full redraw also unmarks the previously selected row.
            selectedMessageId = selectedMessageId == message.getLocalId() ? 0 : message.getLocalId();
            adapter.notifyDataSetChanged();
        }
    }

    public void onMessageClick(MessageInfo message, View view, int position) { onMessageClicked(message, view, position); }

    public void onMessageTapped(MessageInfo message, TextView view, int position) { onMessageClicked(message, view, position); }

    public void onMessageTapped(MessageInfo message, boolean longPressed, int position) {
        // A long press opens the action menu; anything else counts as a plain tap.
        if (longPressed) {
            handleMessageLongPress(message);
        } else {
            onMessageClicked(message, null, position);
        }
    }

    /**
     * Own messages offer copy, edit, reply, forward and delete; received ones reply, forward and
     * delete.
     */
    public boolean handleMessageLongPress(MessageInfo message) {
        if (isOwnSender(message.getContactId())) {
            // Own messages pass true for ownership and allow editing only when the message is
            // editable text; received messages pass false.
            return MessageDialogs.showMessageMenu(message, true, message.isEditableText(), this);
        }
        return MessageDialogs.showReceivedMessageMenu(message, false, this);
    }

    public boolean onMessageLongClicked(MessageInfo message) { return handleMessageLongPress(message); }

    public boolean showMessageActions(MessageInfo message) { return handleMessageLongPress(message); }

    public boolean showMessageMenu(MessageInfo message) { return handleMessageLongPress(message); }

    public void onMessageSwiped(MessageInfo message) {
        replyToMessage(message);
    }

    public void onDoubleTap() {
        // Sent as an ordinary text message through the keyboard.
        keyboardFragment.sendTextMessage("👍");
    }

    public void openProfile(Contact contact) {
        if (contact != null) {
            startActivity(ActionPanelActivity.createContactIntent(getActivity(), getConversationId(), contact.getId()));
            ActivityTransitions.enterFromRight(getActivity());
        }
    }

    public void showUserProfile(Contact contact) { openProfile(contact); }

    public void openContactDetail(Contact contact) { openProfile(contact); }

    public void scrollToMessage(long remoteMessageId) {
        // Only the loaded page is searched; a message outside it leaves the list where it is.
        for (int i = 0; i < getMessageListSize(); i++) {
            if (getMessageAt(i).getRemoteId() == remoteMessageId) {
                _messageListView.smoothScrollToPosition(i);
                return;
            }
        }
    }

    public void scrollBy(int dy) {
        _messageListView.scrollBy(0, dy);
    }

    public boolean isAtBottom() {
        // True before the layout manager exists and for an empty list. Otherwise the last visible
        // row must be the last message: with 20 messages, position 19.
        return layoutManager == null || getMessageListSize() == 0
                || layoutManager.findLastVisibleItemPosition() >= getMessageListSize() - 1;
    }

    public int getScrollOffset() {
        return _messageListView.computeVerticalScrollOffset();
    }

    public void setListHeight(int height) {
        // The list is pushed by the new height only when its end is in view, so the newest message
        // stays visible while a reader who scrolled up keeps their place.
        if (isAtBottom()) {
            scrollBy(height);
        }
    }

    /**
     * A group call can be joined when the conversation has one going.
     */
    public boolean groupCallAnimation() {
        return getActivity() != null && getConversation() != null;
    }

    public void request() {
        // The banner and its join button both start the group call activity for the loaded
        // conversation.
        getApp().getCallRouter().startGroupCallActivity(getActivity(), getConversation());
    }

    @OnClick(R.id.group_call_banner)
    void onClickGroupCallBanner() {
        request();
    }

    @OnClick(R.id.group_call_button_join_call)
    void onClickGroupCallBannerJoinCall() {
        request();
    }

    @OnClick(R.id.voip_call_banner)
    void onVoipCallBannerClick() {
        // The call router starts a call to the other participant of a one-to-one conversation; the
        // router handles the permission request.
        getApp().getCallRouter().startCallWithPermission(getActivity(), this, timeline.getOtherParticipant(), null);
    }

    @OnClick(R.id.active_request_done_btn)
    void onClickRequestDoneBtn() {
        // Closing goes through the dialog; a confirmed close comes back as a CloseRequestEvent.
        new RequestCloseDialog().show(getChildFragmentManager(), "RequestCloseDialog");
    }

    /**
     * Opens the transfer search under the banner: the hotlines while the field is empty, the people
     * found for what is typed.
     */
    @OnClick(R.id.active_request_change_owner_layout)
    void onClickChangeOwnerBtn() {
        // The adapters and search listeners are created on the first tap only; later taps just
        // show the search again.
        if (hotlineAdapter == null) {
            hotlineAdapter = new HotlineListAdapter(this, new ArrayList<Contact>(), getContextOrApp());
            talkerAdapter = new HotlineListAdapter(this, new ArrayList<Contact>(), getContextOrApp());
            _hotlineResultView.setAdapter(hotlineAdapter);
            _talkerResultView.setAdapter(talkerAdapter);
            _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves a submit to the search view's default handling;
                    // results follow each change of text instead.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String text) {
                    searchTalkers(text);
                    return true;
                }
            });
            _searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    showTransferSearch(false);
                    // Returning false lets the search view clear and collapse as usual after the
                    // results are hidden.
                    return false;
                }
            });
        }
        showTransferSearch(true);
        // Searches for the current text at once, so an empty field lists the hotlines straight
        // away.
        searchTalkers(_searchView.getQuery().toString());
    }

    private void showTransferSearch(boolean shown) {
        _searchView.setVisibility(shown ? View.VISIBLE : View.GONE);
        _searchResultLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            _searchView.setIconified(false);
        } else {
            _searchView.clearFocus();
        }
    }

    private void searchTalkers(final String text) {
        RequestManager.getInstance().getRequestService().searchTalkers(text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<List<Contact>>() {
                    @Override
                    public void onNext(List<Contact> found) {
                        // an answer for what was typed before is dropped
                        if (_searchView == null || !text.equals(_searchView.getQuery().toString())) {
                            return;
                        }
                        (text.isEmpty() ? hotlineAdapter : talkerAdapter).setItems(new ArrayList<>(found));
                        _hotlineLayout.setVisibility(text.isEmpty() ? View.VISIBLE : View.GONE);
                        _talkerLayout.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                });
    }

    // ~ HotlineListAdapter.HotlineListListener

    @Override
    public void onListTouched() {
        // Touching a result list takes focus away from the search field.
        _searchView.clearFocus();
    }

    /**
     * Transfers the conversation's request to the tapped hotline or person, then asks whether to
     * leave the conversation.
     */
    @Override
    public void onHotlineClicked(final Contact contact) {
        // The request is found by the conversation's server id and transferred to the tapped
        // contact.
        RequestInfo request = RequestManager.getInstance().getRequestByConversation(getConversation().getRemoteId());
        RequestManager.getInstance().getRequestService().transferRequest(request, contact)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReloadSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean transferred) {
                        // The search is hidden before the leave dialog, which names the contact
                        // the request went to.
                        showTransferSearch(false);
                        LeaveGroupDialog dialog = new LeaveGroupDialog();
                        dialog.setTransferredToName(contact.getDisplayName());
                        dialog.show(getChildFragmentManager(), "LeaveGroupDialog");
                        super.onNext(transferred);
                    }
                });
    }

    @OnClick(R.id.invitation_link_banner_action)
    void onClickShareIcon() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getConversation().getDisplayName() + "\n" + getConversation().getShareUrl());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.invitation_link_share_chooser_title)));
    }

    // ~ What the view holders read.

    public ConversationInfo getConversation() {
        return timeline.getConversation();
    }

    public ConversationInfo getConversationModel() { return getConversation(); }

    public long getSelectedMessageId() {
        return selectedMessageId;
    }

    public boolean isPositionSelected(int position) {
        // Bounds are checked, so callers may pass positions outside the list and get false.
        return position >= 0 && position < getMessageListSize() && getMessageAt(position).getLocalId() == selectedMessageId;
    }

    /** The conversation's active members, the user included, which the read receipts are counted against. */
    public int getMessageCount() {
        return timeline.getActiveParticipantCount();
    }

    public int getMessageListSize() { return timeline.getMessages().size(); }

    public MessageInfo getMessageAt(int position) {
        return timeline.getMessages().get(position);
    }

    public Contact getSender(MessageInfo message) {
        // Null when the sender is not among the loaded participants.
        return timeline.getParticipant(message.getContactId());
    }

    public Contact getSenderForMessage(MessageInfo message) { return getSender(message); }

    public Contact getContactFor(MessageInfo message) { return getSender(message); }

    public Contact getContactForMessage(MessageInfo message) { return getSender(message); }

    public boolean isOwnSender(long contactId) {
        return contactId == getStore().getOwnContactId();
    }

    public String getNameForUserId(long contactId) {
        Contact contact = timeline.getParticipant(contactId);
        // Returns an empty string when the contact is not a loaded participant.
        return contact == null ? "" : contact.getFirstNameOrAddress();
    }

    /**
     * Messages are grouped when the same sender wrote them within five minutes of each other; a notice (a status
     * line, a call, the new-messages line, expired messages) stands alone.
     */
    private boolean isGrouped(int first, int second) {
        // Out-of-range neighbours are never grouped, so the first and last rows have no group
        // above or below.
        if (first < 0 || second >= getMessageListSize()) {
            return false;
        }
        MessageInfo a = getMessageAt(first);
        MessageInfo b = getMessageAt(second);
        // Same sender, neither message a notice, and less than 300000 ms apart. Messages at 10:00
        // and 10:04 (240000 ms) group; at 10:00 and 10:05 (exactly 300000 ms) they do not.
        return a.getContactId() == b.getContactId() && !isNotice(a) && !isNotice(b)
                && Math.abs(b.getTimestamp() - a.getTimestamp()) < GROUPING_MILLIS;
    }

    private static boolean isNotice(MessageInfo message) {
        return message.isStatus() || message.isPhoneCall() || message.isVoipCallMissed() || message.isNewMessages() || message.isExpired();
    }

    /**
     * The above and previous checks look one row back and the below and next checks one row ahead.
     * First and last in group are their negations, so a message standing alone is both first and
     * last.
     */
    public boolean hasGroupedMessageAbove(int position) { return isGrouped(position - 1, position); }

    public boolean hasGroupedMessageBelow(int position) { return isGrouped(position, position + 1); }

    public boolean isGroupedWithPrevious(int position) { return isGrouped(position - 1, position); }

    public boolean isGroupedWithNext(int position) { return isGrouped(position, position + 1); }

    public boolean isFirstInGroup(int position) { return !isGrouped(position - 1, position); }

    public boolean isLastInGroup(int position) { return !isGrouped(position, position + 1); }

    public CharSequence getFormattedBody(MessageInfo message) {
        return message.getBody();
    }

    public CharSequence formatMessageText(MessageInfo message) { return getFormattedBody(message); }

    public CharSequence formatHtml(String html) {
        return Html.fromHtml(html);
    }

    public String getExpiredMessagesText(int count) {
        // Chooses the plural form for count and inserts count into it.
        return getResources().getQuantityString(R.plurals.conversation_expired_messages, count, count);
    }

    @Override
    public Context getContextOrApp() {
        return super.getContextOrApp();
    }

    public Context getAppContext() { return getApp().getContext(); }

    public Context getHostContext() { return getContextOrApp(); }

    public Context getViewContext() { return getContextOrApp(); }

    /**
     * Reloads the timeline when a request ends, whatever its result.
     */
    private class ReloadSubscriber<T> extends ApiSubscriber<T> {
        @Override
        public void onNext(T result) {
            // The result itself is ignored; only the reload matters.
            reload();
        }

        @Override
        public void onError(Throwable throwable) {
            // The base subscriber's error handling runs first, then the timeline is reloaded
            // anyway.
            super.onError(throwable);
            reload();
        }
    }

    /**
     * Own text messages are drawn by the primary holder, the others by the default one, both on the
     * message row layout; a card, a photo or video, a file, a voice message, a location, an email, a
     * thumbs-up, an emoji-only text, a route and the server's notices by their own holders on their
     * own layouts, own files, voice messages, thumbs-up, emoji and routes by the primary ones.
     */
    private class MessageAdapter extends RecyclerView.Adapter<ConversationViewHolder> {
        @Override
        public int getItemViewType(int position) {
            MessageInfo message = getMessageAt(position);
            // Own messages add 1 to the base type: an own file is 4 + 1 = 5, and a received voice
            // message is 6 + 0 = 6.
            int own = isOwnSender(message.getContactId()) ? 1 : 0;
            // the server's notices, on the status and notice rows: a call, a missed VoIP call, the new-messages line,
            // expired messages, then any other status-style message
            if (message.isPhoneCall()) return 21;
            if (message.isVoipCallMissed()) return 22;
            if (message.isNewMessages()) return 23;
            if (message.isExpired()) return 24;
            if (message.isStatus()) return 20;
            // A thumbs-up that answers another message (parent id above 0) uses 12 or 13 instead
            // of 10 or 11, so an own reply thumbs-up is 13.
            if (message.isThumbsUp()) return (message.getParentMessageId() > 0 ? 12 : 10) + own;
            if (message.isEmojiOnly()) return 14 + own;
            if (message.isRoute()) return 16 + own;
            // Cards, photos and videos, locations and emails get one type whoever sent them.
            // Anything left is plain text with type 0 or 1.
            return message.isCard() ? 2 : message.isImage() || message.isVideo() ? 3 : message.isFile() ? 4 + own
                    : message.isAudio() ? 6 + own : message.isLocation() ? 8 : message.isEmail() ? 9 : own;
        }

        @Override
        public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each type that getItemViewType can return has a case here; 0, and any unlisted
            // value, use the default holder.
            switch (viewType) {
                case 2: return new CardViewHolder(inflate(parent, R.layout.list_item_message_card));
                case 3: return new ImageVideoPrimaryViewHolder(inflate(parent, R.layout.list_item_message_image));
                case 4: return new FilesViewHolder(inflate(parent, R.layout.list_item_message_file));
                case 5: return new FilesPortraitPrimaryViewHolder(inflate(parent, R.layout.list_item_message_file));
                case 6: return new AudioViewHolder(inflate(parent, R.layout.list_item_message_audio), playback);
                case 7: return new AudioPrimaryViewHolder(inflate(parent, R.layout.list_item_message_audio), playback);
                case 8: return new LocationViewHolder(inflate(parent, R.layout.list_item_message_location));
                case 9: return new EmailViewHolder(inflate(parent, R.layout.list_item_message_email));
                case 10: return new ThumbViewHolder(inflate(parent, R.layout.list_item_message_thumb));
                case 11: return new ThumbPrimaryViewHolder(inflate(parent, R.layout.list_item_message_thumb));
                case 12: return new ThumbParentViewHolder(inflate(parent, R.layout.list_item_message_thumb));
                case 13: return new ThumbPrimaryParentViewHolder(inflate(parent, R.layout.list_item_message_thumb));
                case 14: return new EmojiViewHolder(inflate(parent, R.layout.list_item_message_emoji));
                case 15: return new EmojiPrimaryViewHolder(inflate(parent, R.layout.list_item_message_emoji));
                case 16: return new RouteViewHolder(inflate(parent, R.layout.list_item_message_route));
                case 17: return new RoutePrimaryViewHolder(inflate(parent, R.layout.list_item_message_route));
                case 20: return new StatusViewHolder(inflate(parent, R.layout.list_item_message_status));
                case 21: return new PhoneCallStatusViewHolder(inflate(parent, R.layout.list_item_message_status));
                case 22: return new VoipCallStatusViewHolder(inflate(parent, R.layout.list_item_message_status));
                case 23: return new NewMessagesViewHolder(inflate(parent, R.layout.list_item_message_notice));
                case 24: return new ExpiredMessagesViewHolder(inflate(parent, R.layout.list_item_message_notice));
                case 1: return new DefaultPrimaryViewHolder(inflate(parent, R.layout.list_item_message));
                default: return new DefaultViewHolder(inflate(parent, R.layout.list_item_message));
            }
        }

        private View inflate(ViewGroup parent, int layout) {
            // Inflated against the parent for its layout params but not attached; the RecyclerView
            // attaches the view itself.
            return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }

        @Override
        public void onBindViewHolder(ConversationViewHolder holder, int position) {
            // The holder is also told whether it is the last row and whether its message is the
            // selected one.
            holder.bind(getMessageAt(position), position == getMessageListSize() - 1, ConversationFragment.this,
                    getMessageAt(position).getLocalId() == selectedMessageId);
        }

        @Override
        public int getItemCount() {
            return getMessageListSize();
        }
    }
}
