/*
 * Shows the inbox's recent conversations. A debounced dispatcher task reads the latest
 * conversation cursor and hands it to RecentListAdapter, which stacks header padding, pending
 * request rows, a separator, the conversations and a footer. Two times drive the state:
 * profileTime and voiceTime. Either one switches the header to banner padding. A non-null
 * voiceTime also starts the active-conversation filter and the row selection, release and click
 * streams. While a selection is pending, list reloads are skipped. onResume loads content, both
 * times and open requests, and onPause cancels the filter, the row streams and the request
 * fetches.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.adapters.CompositeAdapter;
import com.prividor.android.adapters.LayoutAdapter;
import com.prividor.android.adapters.TextAdapter;
import com.prividor.android.calling.CallStateMonitor;
import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.inbox.filter.RequestDetailsActivity;
import com.prividor.android.profile.donotdisturb.DndPreferences;
import com.prividor.android.profile.donotdisturb.DndTimeEvent;
import com.prividor.android.voice.ActiveConversationObserver;
import com.prividor.android.voice.AmplitudeSample;
import com.prividor.android.voice.ConversationHolder;
import com.prividor.android.voice.DateTimeHolder;
import com.prividor.android.voice.VoiceAssistMarker;
import com.prividor.android.voice.VoiceAssistPrefs;
import com.prividor.android.widget.PulsingTouchView;

import java.util.List;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.database.tables.ConversationTable.ConversationCursor;
import app.event.OpenRequestDetailsEvent;
import app.errors.RequestJoinedEvent;
import app.errors.OpenRequestsChangedEvent;
import app.errors.ConversationSyncResult;
import app.event.OpenConversationEvent;
import app.errors.RequestNotificationEvent;
import app.model2.ConversationInfo;
import app.model2.RequestInfo;
import app.registry.RequestManager;
import app.registry.RequestService;
import app.rx.ApiSubscriber;
import app.rx.SingleResultSubscriber;
import app.core.TaskScheduler.DebouncedTask;
import app.util.ActivityTransitions;
import app.util.DateTimes;
import app.util.DisplayUtils;
import app.util.ErrorDialogs;
import app.util.RippleHelper;
import app.util.TouchGestureListener;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RecentFragment extends InboxTabFragment {

    public static final String TAG = RecentFragment.class.getSimpleName();

    /**
     * Created lazily by getSubscriptions and holds the open-request fetches from syncRequests.
     * onPause calls clear(), not unsubscribe(), so the same composite stays usable after the next
     * resume.
     */
    private CompositeSubscription subscriptions;

    /**
     * Comes from DndPreferences.fetchDoNotDisturbUntil or a DndTimeEvent, and null means no time
     * is set. It only affects the header: a non-null value selects banner padding in
     * updateBannerState and createHeaderAdapter.
     */
    private DateTime profileTime;
    /**
     * Comes from VoiceAssistPrefs.observeUntilTime or a DateTimeHolder event. A non-null value
     * selects banner padding, starts the filter and the row streams, and suppresses the context
     * menu.
     */
    private DateTime voiceTime;
    /**
     * The filter counts as active only while this is non-null and not unsubscribed. cancelFilter
     * unsubscribes it and sets it back to null.
     */
    private Subscription filterSubscription;
    /**
     * Stays null until setupInboxHeader finds an InboxActivity with a banner view, so
     * saveListPosition can return null.
     */
    private ListScrollHider headerDecorator;
    /**
     * Set in onCreateView and used in onDestroyView, where unbinding sets the bound view fields
     * back to null.
     */
    private Unbinder unbinder;

    @BindView(R.id.ptr_layout)
    SwipeRefreshLayout _swipeRefreshLayout;

    @BindView(R.id.recent_nue)
    View _nueView;

    @BindView(R.id.recent_nue_image)
    AppCompatImageView _nueIcon;

    /**
     * Set by showPulse when a selection starts and cleared by hidePulse when it ends.
     * AmplitudeSample events drive it only while it is non-null.
     */
    private PulsingTouchView pulseView;
    private RecentListAdapter recentAdapter;
    /**
     * True between a selection-start and a selection-end event. While it is true, loadContent and
     * deliver do nothing and further selection starts are ignored.
     */
    private boolean selectionPending = false;
    private Subscription pendingSubscription;
    /**
     * Holds the three row event streams from subscribeRecentStreams. It is created lazily and
     * cleared on each voiceTime update and in onPause.
     */
    private CompositeSubscription requestSubscriptions;
    /**
     * isCallActive reads this, and a selection start is ignored while a call is in progress.
     */
    private CallStateMonitor callController;

    public RecentFragment() {
        super(R.layout.fragment_recent);
    }

    /**
     * Needs _swipeRefreshLayout to be bound, so onCreateView calls it after ButterKnife.bind. It
     * sets the spinner's end position, four colours and the refresh listener.
     */
    private void setupSwipeRefresh() {

        Resources res = getResources();
        float offset = res.getDimension(R.dimen.recent_swipe_to_refresh_offset);
        _swipeRefreshLayout.setProgressViewEndTarget(false, (int) DisplayUtils.dpToPx(offset));
        _swipeRefreshLayout.setColorSchemeResources(R.color.prividor_red, R.color.prividor_blue,
                R.color.prividor_green, R.color.prividor_red_button_pressed);
        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh fetches open requests and also asks the sync manager for a sync
                // with a 200 ms argument. The spinner stops in stopRefreshing, which runs on a
                // ConversationSyncResult event or in onExpanded.
                syncRequests();
                getApp().getSyncManager().scheduleDelayedSync(200L);
            }
        });
    }

    /**
     * Runs on every onResume, and each run registers a new toggle listener with the activity.
     * Nothing happens when the host is not an InboxActivity or has no banner view.
     */
    private void setupInboxHeader() {
        FragmentActivity screen = getActivity();
        if (screen instanceof InboxActivity) {
            final InboxActivity inbox = (InboxActivity) screen;
            final View bannerView = inbox.getBannerAndFabView();
            if (bannerView != null) {
                // Created once and reused. setupInboxHeader runs on every onResume, and the toggle
                // listener below refers to this same instance.
                if (headerDecorator == null) {
                    headerDecorator = ListScrollHider.attach(getListView(), bannerView);
                }
                applyHeaderDecorator(headerDecorator, inbox, inbox.isNextMeetingBannerVisible());
                inbox.setRecentListener(new OnLayoutToggleListener() {
                    @Override
                    public void onLayoutToggled(boolean visible) {
                        applyHeaderDecorator(headerDecorator, inbox, visible);
                        // Calls the hider's layout-change callback directly with zeroed bounds.
                        // This makes its layout handling run for the new offset right away.
                        headerDecorator.onLayoutChange(null, 0, 0, 0, 0, 0, 0, 0, 0);
                    }
                });
            }
        }
    }

    /**
     * The anchor offset is the activity's banner offset while the banner is visible, and 0
     * otherwise.
     */
    private void applyHeaderDecorator(ListScrollHider scrollHider, InboxActivity screen, boolean bannerVisible) {
        scrollHider.setAnchorOffset(bannerVisible ? screen.getBannerOffset() : 0);
    }

    /**
     * bottomPadding is in dp; for example, onViewCreated passes 80, which is converted to pixels.
     * Turning clipToPadding off lets rows scroll through the padded area instead of being cut off
     * above it.
     */
    public void setupListPadding(float bottomPadding) {
        ListView list = getListView();
        list.setPadding(0, 0, 0, (int) DisplayUtils.dpToPx(bottomPadding));
        list.setClipToPadding(false);
        list.setDivider(null);
        list.setDividerHeight(0);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total) {
            }
        });
    }

    /**
     * Reads the time on the io scheduler and passes it to onProfileTimeChanged on the main thread.
     */
    private void loadProfileTime() {
        final DndPreferences prefs = new DndPreferences();
        prefs.fetchDoNotDisturbUntil()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SingleResultSubscriber<DateTime>() {
                @Override
                public void onSuccess(DateTime dt) {
                    onProfileTimeChanged(dt);
                }
            });
    }

    /**
     * Reads the time on the io scheduler and passes it to onVoiceTimeChanged on the main thread.
     */
    private void loadVoiceTime() {
        final VoiceAssistPrefs prefs = new VoiceAssistPrefs();
        prefs.observeUntilTime()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new SingleResultSubscriber<DateTime>() {
                @Override
                public void onSuccess(DateTime dt) {
                    onVoiceTimeChanged(dt);
                }
            });
    }

    private CompositeSubscription getSubscriptions() {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        return subscriptions;
    }

    @Override
    protected int hasFavoriteResults() {
        return 0;
    }

    @Override
    protected int getMenuGroupId() {
        return 0;
    }

    private boolean isFilterActive() {
        return filterSubscription != null && !filterSubscription.isUnsubscribed();
    }

    /**
     * Returns false when no monitor exists.
     */
    private boolean isCallActive() {
        return callController != null && callController.isInCall();
    }

    public static RecentFragment newInstance() {
        RecentFragment tab = new RecentFragment();
        Bundle args = new Bundle();
        tab.setArguments(args);
        return tab;
    }

    /**
     * Binding must come first, because setupNueView and setupSwipeRefresh use the bound views.
     * Content starts hidden, and deliver shows it once a non-empty cursor arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                                    ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);

        setupNueView();
        setupSwipeRefresh();
        setContentShown(false, false);

        return view;
    }

    /**
     * Watches the active conversation on the io scheduler and delivers on the main thread. retry()
     * resubscribes after every error with no limit. Each emission goes to ConversationIdObserver,
     * which calls filterByTime.
     */
    private Subscription subscribeRequests() {
        return new ActiveConversationObserver().observeActive()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retry()
            .subscribe(new ConversationIdObserver());
    }

    private void cancelFilter() {
        if (filterSubscription != null) {
            filterSubscription.unsubscribe();
            filterSubscription = null;
        }
    }

    /**
     * The fetch is added to the shared composite so onPause can end it. RequestsObserver reloads
     * the list when a result arrives.
     */
    private void syncRequests() {
        Log.d(TAG, "SyncRequests");

        // Don't sync requests while the app is in the background
        if (AccountManager.getInstance().isAppBackground()) {
            return;
        }

        Subscription filterSubscription = new RequestService().fetchOpenRequests()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new RequestsObserver());
        getSubscriptions().add(filterSubscription);

    }

    /**
     * A null info becomes a null id, which clears the adapter's selected id before the reload.
     */
    class ConversationIdObserver extends ApiSubscriber<ConversationInfo> {
        @Override
        public void onNext(ConversationInfo info) {
            Long convoId = info != null ? info.getLocalId() : null;
            filterByTime(convoId);
        }
    }

    /**
     * A null list is only logged. Any non-null list, even an empty one, triggers loadContent.
     */
    private class RequestsObserver extends ApiSubscriber<List<RequestInfo>> {
        @Override
        public void onNext(List<RequestInfo> results) {
            if (results == null) {
                Log.d(TAG, "Get Request Result: " + results);
            } else {
                loadContent();
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Log.d(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * The null check matters because this can run after onDestroyView has unbound the view fields.
     */
    private void stopRefreshing() {
        if (_swipeRefreshLayout != null && _swipeRefreshLayout.isRefreshing()) {
            _swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Only two of the four cases act. If voiceTime is set and no filter runs, the filter starts.
     * If voiceTime is null and a filter runs, the filter is cancelled and the selection cleared.
     * In the other two cases the current state is kept.
     */
    private void updateFilter() {
        if (voiceTime != null && !isFilterActive()) {
            filterSubscription = subscribeRequests();
        } else if ((voiceTime == null) && isFilterActive()) {
            cancelFilter();
            // make sure current list is restored as current
            filterByTime((Long) null);
        }
    }

    /**
     * Clearing first keeps repeated calls from stacking duplicate row subscriptions, since
     * subscribeRecentStreams only adds.
     */
    private void updateRequestSubscriptions() {

        // If we have a voiceTime then we have to subscribe to selection events
        if (voiceTime != null) {
            clearRequestSubscriptions();
            subscribeRecentStreams();
        } else {
            clearRequestSubscriptions();
        }

    }

    /**
     * Fills the empty-state view. A positive archived count takes priority over a personal email
     * domain, and the last branch covers every other case. It returns early while content is not
     * ready.
     */
    private void updateNueView() {
        if (!isContentReady()) {
            return;
        }

        TextView nueHeader = _nueView.findViewById(R.id.recent_nue_text_header);
        TextView nueText = _nueView.findViewById(R.id.recent_nue_text);

        if (getStore().getArchivedCount() > 0) {
            _nueIcon.setImageResource(R.drawable.all_archived_face);
            _nueIcon.setPadding(0, 0, 0, 0);
            nueText.setText(R.string.recent_nue_text_all_archived);
            nueText.setVisibility(View.VISIBLE);
        } else if (getStore().isPersonalEmailDomain()) {
            _nueIcon.setImageResource(R.drawable.speech_bubble_nue);
            _nueIcon.setPadding(0, 0, 0, 0);

            nueText.setText(R.string.recent_nue_text_personal_email);
            nueText.setVisibility(View.VISIBLE);
        } else {
            _nueIcon.setImageResource(R.drawable.ic_conversations_24px);
            _nueIcon.setColorFilter(Color.BLACK);

            nueHeader.setText("Welcome to ExampleApp.");
            nueHeader.setVisibility(View.VISIBLE);

            nueText.setText(R.string.recent_nue_text_personal_email);
            nueText.setVisibility(View.VISIBLE);
        }
    }

    private void setupNueView() {
        TextView nueText = _nueView.findViewById(R.id.recent_nue_text);
        DisplayUtils.setFontFromResource(nueText, 4);
        adjustForOrientation(_nueIcon);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here, before any view exists. onViewCreated later passes it to setListAdapter,
        // so it must not be null by then.
        recentAdapter = new RecentListAdapter(getContextOrApp());

        // Created once per fragment. onDestroy releases it.
        if (callController == null) {
            callController = new CallStateMonitor(getContext());
        }
    }

    /**
     * Only conversation rows count here; pending request rows do not.
     */
    @Override
    protected boolean hasItems() {
        return this.recentAdapter.hasConversations();
    }

    @Override
    protected ListAdapter createSearchAdapter() {
        return this.recentAdapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(recentAdapter);

        setupListPadding(80);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustForOrientation(_nueIcon);
    }

    /**
     * Passing a null cursor empties the conversation rows and hides the footer. It also refreshes
     * the request rows.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        recentAdapter.setConversations(null);

        if (callController != null) {
            callController.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * No context menu is built while voiceTime is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (voiceTime != null) {
            return;
        }
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    /**
     * loadContent runs first so stored conversations appear before the asynchronous time loads and
     * the request sync finish.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadContent();
        setupInboxHeader();

        loadProfileTime();
        loadVoiceTime();
        syncRequests();
        setHasOptionsMenu(true);
        updateListLayout();
    }

    @Override
    public View loadPermissions() {
        return _nueView;
    }


    /**
     * The spinner stops whether the sync succeeded or failed. A failure shows a toast, and a
     * success reloads only when content is ready.
     */
    public void onEventMainThread(ConversationSyncResult event) {
        stopRefreshing();

        if (event.isFailure()) {
            ErrorDialogs.showErrorToast(getActivity(), event.getError(), R.string.refresh_failure_message);
        } else if (isContentReady()) {
            loadContent();
        }
    }

    /**
     * Runs without the MainThread suffix. Amplitudes are truncated by intValue() and are ignored
     * when no selection pulse is shown.
     */
    public void onEvent(AmplitudeSample event) {
        if (pulseView == null) {
            return;
        }

        pulseView.setPulseLevel(event.getAmplitude().intValue());
    }

    public void onEventMainThread(DndTimeEvent event) {
        onProfileTimeChanged(event.getTime());
    }

    public void onEventMainThread(DateTimeHolder information) {
        onVoiceTimeChanged(information.getTime());
    }

    /**
     * The reload is skipped until content is ready.
     */
    public void onEventMainThread(RequestJoinedEvent event) {
        if (isContentReady()) {
            loadContent();
        }
    }

    @Override
    public void onPause() {
        // Ends the filter, the row subscriptions and the request fetches before super.onPause().
        cancelFilter();
        clearRequestSubscriptions();
        if (subscriptions != null) {
            subscriptions.clear();
        }
        super.onPause();
    }

    public void onEventMainThread(RequestNotificationEvent event) {
        syncRequests();
    }

    public void onEventMainThread(OpenRequestsChangedEvent event) {
        loadContent();
    }

    @Override
    public void loadContent() {
        // Skipped while isVisible() is false or a selection is held. deliver checks the flag again,
        // because a selection can start after this dispatch.
        if (!isVisible() || selectionPending) {
            return;
        }
        // Passes the debounced loader with a null input; deliver is then called with its cursor.
        getApp().getDispatcher().execute(conversationLoader, null);
    }

    /**
     * process reads the latest conversation cursor from the store, and deliver gives it to the
     * adapter and refreshes the activity's banners and unread counts.
     */
    DebouncedTask<Void, ConversationCursor> conversationLoader =
        new DebouncedTask<Void, ConversationCursor>() {
            @Override
            public ConversationCursor process(Void data) {
                return getStore().getLatestConversationCursor();
            }

            @Override
            public void deliver(ConversationCursor cursor, Void data) {
                if (selectionPending) {
                    return;
                }

                recentAdapter.setConversations(cursor);
                // A non-empty cursor shows the content. An empty cursor shows the empty state only
                // when the sync state reports that earlier conversations can be loaded; otherwise
                // the view is left as it is.
                if (cursor != null && cursor.getCount() > 0) {
                    setContentShown(true, true);
                    hasRequestResults();
                } else if (getApp().getSyncManager().getSyncState().canLoadEarlierConversations()) {
                    refreshDiscoverView();
                }

                // The cast assumes that getActivity(), when not null, is an InboxActivity.
                InboxActivity inbox = (InboxActivity) getActivity();
                if (inbox != null) {
                    inbox.refreshBanners();
                    inbox.updateUnreadCounts();
                }
            }
        };

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Turns on loading, stops any spinner, blocks pull to refresh and hides the header padding.
     * onCollapsed undoes each of these.
     */
    @Override
    public void onExpanded() {
        super.onExpanded();
        setLoading(true);
        stopRefreshing();
        // disable ability to refresh.
        _swipeRefreshLayout.setEnabled(false);
        recentAdapter.hideHeader();
    }

    @Override
    public void onCollapsed() {
        super.onCollapsed();
        setLoading(false);
        // enable ability to refresh again.
        _swipeRefreshLayout.setEnabled(true);
        recentAdapter.showHeader();
    }

    @Override
    protected void refreshDiscoverView() {
        // The empty-state view is filled in before super.refreshDiscoverView() runs.
        updateNueView();
        super.refreshDiscoverView();
    }

    /**
     * filterByTime reaches the adapter through this getter.
     */
    public RecentListAdapter getContactStore() {
        return recentAdapter;
    }

    public ListScrollHider saveListPosition() {
        return headerDecorator;
    }

    /**
     * The action menu changed, so the banner's place is worked out again.
     */
    public void onFabMenuUpdated() {
        if (headerDecorator != null) {
            headerDecorator.onScrollChanged();
        }
    }

    /**
     * Wires the conversations adapter's first stream to selection start, the second to selection
     * end and the third to clicks. It only adds, so callers clear beforehand.
     */
    public void subscribeRecentStreams() {
        if (requestSubscriptions == null) {
            requestSubscriptions = new CompositeSubscription();
        }
        requestSubscriptions.add(recentAdapter.subscribeSelections());
        requestSubscriptions.add(recentAdapter.subscribeSwipes());
        requestSubscriptions.add(recentAdapter.subscribeClicks());
    }

    /**
     * Does nothing while isResumedFlag() returns true. Otherwise it opens compose with contacts
     * shown, slides it in from the bottom and records the analytics event.
     */
    public void openCompose() {
        if (isResumedFlag()) {
            return;
        }

        FragmentActivity activity = getActivity();
        ComposeActivity.Builder builder = ComposeActivity.builder(activity);
        builder.setShowContacts(true);

        Intent intent = builder.build();
        startActivityForResult(intent, 0);

        ActivityTransitions.enterFromBottom(activity);
        AnalyticsEvents.trackComposerSearchView();
    }

    /**
     * clear() unsubscribes the streams but keeps the composite usable.
     */
    public void clearRequestSubscriptions() {
        if (requestSubscriptions != null) {
            requestSubscriptions.clear();
        }
    }

    /**
     * Banner padding applies when either time is set; plain padding applies only when both are
     * null.
     */
    public void updateBannerState() {
        if (profileTime != null || voiceTime != null) {
            recentAdapter.showBannerPadding();
        } else {
            recentAdapter.showPlainPadding();
        }
    }

    private void onVoiceTimeChanged(DateTime time) {
        // Equal times skip the banner update. The filter and row subscriptions are still brought
        // up to date, since onPause cancels them.
        if (DateTimes.datesEqual(time, voiceTime)) {
            updateFilter();
            updateRequestSubscriptions();
            return;
        }

        this.voiceTime = time;
        updateBannerState();
        updateFilter();
        updateRequestSubscriptions();
    }

    /**
     * An unchanged time does nothing, since only the header padding depends on it.
     */
    public void onProfileTimeChanged(DateTime time) {
        if (DateTimes.datesEqual(time, profileTime)) {
            return;
        }

        this.profileTime = time;
        updateBannerState();
    }

    /**
     * Sets the adapter's selected id and then reloads. A null id clears the selection.
     */
    private void filterByTime(Long convoId) {
        getContactStore().setFilterTime(convoId);
        loadContent();
    }

    public interface OnLayoutToggleListener {
        void onLayoutToggled(boolean visible);
    }

    /**
     * Shows a ripple at the touch point in the row, then selects that conversation's local id.
     */
    private class ConversationClickObserver extends ApiSubscriber<RecentConversationsAdapter.ConversationEvent> {
        @Override
        public void onNext(RecentConversationsAdapter.ConversationEvent conversationEvent) {
            View view = conversationEvent.getEvent().getView();
            float pixelX = conversationEvent.getEvent().getX();
            float pixelY = conversationEvent.getEvent().getY();

            RippleHelper.showRipple(view, pixelX, pixelY);
            filterByTime(conversationEvent.getConversation().getLocalId());
        }
    }

    /**
     * A second start while one is pending, or a start during a call, is ignored. This way one
     * selection holds at a time.
     */
    private class SelectionStartObserver extends ApiSubscriber<RecentConversationsAdapter.ConversationEvent> {
        @Override
        public void onNext(RecentConversationsAdapter.ConversationEvent conversationEvent) {

            if (selectionPending || isCallActive()) {
                return;
            }

            selectionPending = true;

            // marker lets others know we are selecting
            getApp().getEventBus().post(new VoiceAssistMarker());

            TouchGestureListener.TouchEvent event = conversationEvent.getEvent();
            showPulse(event.getView(), event.getX(), event.getY());
        }
    }

    /**
     * Looks up the pulse view inside the touched row and keeps it so amplitude events can drive
     * it.
     */
    private void showPulse(View view, float pixelX, float pixelY) {
        final PulsingTouchView pulseView = view.findViewById(R.id.pulsing_touch_view);
        pulseView.setVisibility(View.VISIBLE);
        pulseView.moveTo(pixelX, pixelY);
        this.pulseView = pulseView;
    }

    private void hidePulse(View view) {
        final PulsingTouchView pulseView = view.findViewById(R.id.pulsing_touch_view);
        pulseView.setVisibility(View.INVISIBLE);
        this.pulseView = null;
    }

    /**
     * Posts a ConversationHolder with the released row's conversation and hides that row's pulse.
     */
    private class SelectionEndObserver extends ApiSubscriber<RecentConversationsAdapter.ConversationEvent> {
        @Override
        public void onNext(RecentConversationsAdapter.ConversationEvent conversationEvent) {

            // No selection to clear
            if (!selectionPending) {
                return;
            }

            selectionPending = false;

            getApp().getEventBus().post(new ConversationHolder(conversationEvent.getConversation()));

            hidePulse(conversationEvent.getEvent().getView());
            if (pendingSubscription != null) {
                pendingSubscription.unsubscribe();
            }
        }
    }

    /**
     * Opens the conversation with the event's id and slides it in from the right.
     */
    public void onEventMainThread(OpenConversationEvent event) {
        FragmentActivity screen = getActivity();
        Intent intent = ConversationActivity.createIntent(screen, event.getConversationId());
        startActivity(intent);
        ActivityTransitions.enterFromRight(screen);
    }

    public void onEventMainThread(OpenRequestDetailsEvent event) {
        FragmentActivity screen = getActivity();
        Intent intent = RequestDetailsActivity.createIntent(screen, 0, event.getValue());
        startActivity(intent);
    }

    /**
     * An inner class, so it can call loadContent, build the fragment's observers and read
     * profileTime. Rows run in the order given to setAdapters.
     */
    public class RecentListAdapter extends CompositeAdapter {

        private final TextAdapter headerAdapter;
        private final TextAdapter footerAdapter;

        private RecentConversationsAdapter conversationsAdapter;
        private RequestListAdapter contactHeaderAdapter;
        private LayoutAdapter separatorAdapter;

        public RecentListAdapter(Context context) {
            headerAdapter = createHeaderAdapter(context);
            contactHeaderAdapter = new RequestListAdapter(getActivity());
            separatorAdapter = new LayoutAdapter(context, R.layout.list_item_separator);

            // Archiving or unarchiving a row reloads the whole list.
            conversationsAdapter = new RecentConversationsAdapter(context, new RecentConversationsAdapter.ArchiveListener() {
                @Override
                public void onChanged() {
                    loadContent();
                }
            });
            footerAdapter = new TextAdapter(context, R.layout.list_item_recent_footer, 0);
            footerAdapter.setTextColor(4);
            setAdapters(headerAdapter, contactHeaderAdapter, separatorAdapter, conversationsAdapter, footerAdapter);
            // The footer stays hidden until setConversations sees at least one row.
            footerAdapter.hide();
        }

        /**
         * Chooses the layout from profileTime at construction, which is null in onCreate, so the
         * plain padding is used until updateBannerState switches it.
         */
        public TextAdapter createHeaderAdapter(Context context) {
            int headerId = profileTime != null ? R.layout.listview_header_padding_banner : R.layout.listview_header_padding;
            return new TextAdapter(context, headerId, 0);
        }

        public boolean hasConversations() {
            return conversationsAdapter.getCount() > 0;
        }

        public void hideHeader() {
            headerAdapter.hide();
        }

        public void showHeader() {
            headerAdapter.show();
        }

        Subscription subscribeClicks() {
            return conversationsAdapter.observeThird().subscribe(new ConversationClickObserver());
        }

        Subscription subscribeSelections() {
            return conversationsAdapter.observeFirst().subscribe(new SelectionStartObserver());
        }

        Subscription subscribeSwipes() {
            return conversationsAdapter.observeSecond().subscribe(new SelectionEndObserver());
        }

        public void showBannerPadding() {
            headerAdapter.setLayoutRes(R.layout.listview_header_padding_banner);
        }

        public void showPlainPadding() {
            headerAdapter.setLayoutRes(R.layout.listview_header_padding);
        }

        /**
         * The footer is shown only when the cursor has rows. Request rows come from
         * RequestManager's pending list, and the separator appears only when there is at least one
         * request; for example, zero requests hide it.
         */
        public void setConversations(ConversationCursor conversations) {
            conversationsAdapter.updateCursor(conversations);

            if (conversations != null && conversations.getCount() > 0) {
                footerAdapter.show();
            } else {
                footerAdapter.hide();
            }

            if (contactHeaderAdapter != null) {
                List<RequestInfo> requests = RequestManager.getInstance().getPendingRequests();

                contactHeaderAdapter.updateRequests(requests);
                if (requests != null && requests.size() > 0) {
                    separatorAdapter.show();
                } else {
                    separatorAdapter.hide();
                }
            }
        }

        /**
         * The id goes to the conversations adapter as its selected id.
         */
        public void setFilterTime(Long convoId) {
            conversationsAdapter.setSelectedId(convoId);
        }
    }
}
