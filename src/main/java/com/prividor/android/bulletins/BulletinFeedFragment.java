package com.prividor.android.bulletins;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.inbox.InboxTabFragment;
import com.prividor.android.notifications.NotificationHelper;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.model2.BulletinInfo;
import app.model2.Contact;
import app.rx.ApiSubscriber;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Shows the bulletin feed, with received and sent tabs for users who may send bulletins
 * for their organization.
 */
public class BulletinFeedFragment extends InboxTabFragment implements BulletinListView<List<BulletinInfo>>
{
    /**
     * RECEIVED is the default tab. SENT only changes the adapter when isSendingAsOrganization()
     * holds.
     */
    protected enum FeedType { RECEIVED, SENT };

    public static final String CLASS_NAME = BulletinFeedFragment.class.getName();
    /**
     * The keys are prefixed with the class name so they stay distinct from other entries in the
     * same argument bundle.
     */
    static final String USER_CAN_SEND_BULLETINS_EXTRA = CLASS_NAME + ".EXTRA_USER_CAN_SEND_BULLETINS";
    static final String ORGANIZATION_ID_EXTRA = CLASS_NAME + ".EXTRA_ORGANIZATION_ID";
    static final String ORGANIZATION_NAME_EXTRA = CLASS_NAME + ".EXTRA_ORGANIZATION_NAME";

    private boolean canSendAsOrganization;
    private long organizationId;
    private String organizationName;

    /**
     * Refreshes the cards on the screen
     */
    @BindView(R.id.ptr_layout) SwipeRefreshLayout _swipeRefreshLayout;

    /**
     * The view to show when no bulletins are available
     */
    @BindView(R.id.bulletins_new_user_experience) View _nueView;

    /**
     * The icon for the empty bulletin list item
     */
    @BindView(R.id.bulletins_nue_image) AppCompatImageView _nueIcon;

    /**
     * The text for the empty bulletin list item
     */
    @BindView(R.id.bulletins_nue_text) TextView _nueText;

    /**
     * The footer text at the end of the list
     */
    @BindView(R.id.list_item_bulletins_footer_text) TextView _listFooter;

    /* Callbacks, handlers, observer contexts, etc. */
    AbsListView.OnScrollListener scrollListener;
    BulletinListPresenter presenter;
    Subscription sentSubscription;
    CompositeSubscription subscriptions;
    Handler handler;
    Runnable pendingRefresh;
    Runnable autoResetTask;

    /* Adapters */
    ArrayAdapter<BulletinInfo> adapter;

    /* Headers */
    View sentTab;
    View receivedTab;

    /* Vars */
    int lastVisibleItem = 0;
    /**
     * Counts rows requested, not rows received. loadNextPage advances it by pageSize when it sends
     * the request.
     */
    int loadedCount = 0;
    int pageSize = 50;
    private FeedType feedType = FeedType.RECEIVED;
    /**
     * Remote IDs of received, unviewed bulletins. They are marked viewed when scrolled to the top
     * of the list, or all at once when the tab is hidden.
     */
    private List<Long> pendingReadIds = new ArrayList<>();

    public BulletinFeedFragment()
    {
        super(R.layout.fragment_bulletin_feed);
    }

    /**
     * Initializes the fragment (initializer + arguments)
     *
     * @param canSendAsOrganization Whether we should show the organization bulletin feed or not
     * @param organizationId The ID of the organization to fetch bulletins for
     * @param organizationName The name of the organization we belong to
     * @return A newly constructed Bulletin feed fragment
     */
    public static BulletinFeedFragment newInstance(boolean canSendAsOrganization, Long organizationId, String organizationName)
    {
        BulletinFeedFragment fragment = new BulletinFeedFragment();
        Bundle bundle = new Bundle();

        // Setup the bundle
        bundle.putBoolean(USER_CAN_SEND_BULLETINS_EXTRA, canSendAsOrganization);

        // A null ID is left out of the bundle. It then reads back as 0, which
        // isSendingAsOrganization treats as no organization.
        if(organizationId != null)
            bundle.putLong(ORGANIZATION_ID_EXTRA, organizationId);

        bundle.putString(ORGANIZATION_NAME_EXTRA, organizationName);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        // Initialize the feed data
        if(arguments != null) {
            this.canSendAsOrganization = arguments.getBoolean(USER_CAN_SEND_BULLETINS_EXTRA);
            this.organizationId = arguments.getLong(ORGANIZATION_ID_EXTRA, 0);
            this.organizationName = arguments.getString(ORGANIZATION_NAME_EXTRA);
        }

        // Prevent multiple instances
        if(presenter == null) {
            // onDestroy clears the presenter only when the activity is not changing configurations, so
            // this creates one only when none is kept.
            this.presenter = new BulletinListPresenter(getApp().getEventBus());
        }

        // Attach this view to the presenter
        this.presenter.attach(this);

        // Created once, because pendingRefresh and autoResetTask can only be cancelled on the
        // handler they were posted to.
        if(handler == null)
            this.handler = new Handler();

        // Initialize the menu for this fragment
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Initialize the views and adapters
        addHeaderAndFooter();
        // The header and footer must exist before binding. The required footer text view lives in
        // the footer added above, and binding throws if it is missing.
        createAdapter();
        ButterKnife.bind(this, view);

        // Hide the list dividers
        getListView().setDivider(null);

        setupNewUserExperience();
        setupSwipeRefresh();
    }

    @Override
    protected int getMenuGroupId()
    {
        return 1;
    }

    @Override
    protected int hasFavoriteResults()
    {
        return 1;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_icon_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.search_menu_item) {
            if(getActivity() != null)
                getActivity().startActivity(BulletinSearchActivity.createIntent(getContext(), canSendAsOrganization, organizationId, organizationName));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        this.presenter.detach();

        // Only on a real teardown is the presenter dropped and any delayed load or reset
        // cancelled.
        if(!getActivity().isChangingConfigurations()) {
            presenter = null;
            saveListPosition();
        }

        // Disconnect from the event bus
        if(subscriptions != null) {
            // A composite that is unsubscribed also unsubscribes anything added later, so it is
            // nulled to let bindHeaderTabs create a fresh one.
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Attach the paging scroll listener
        attachScrollListener();
        setContentShown(true, false);
    }

    @Override
    public void onLoaded(List<BulletinInfo> items)
    {
        appendBulletins(items);
    }

    @Override
    public void onAppended(List<BulletinInfo> items)
    {
        adapter.addAll(items);
        showFooterContent();
        stopRefreshing();
    }

    @Override
    public void onDiscoverShown()
    {
        resetList();

        // The load waits 700 ms after the tab is shown. Hiding the tab sooner cancels it in
        // onDiscoverHidden without scheduling a reset.
        handler.postDelayed(pendingRefresh = new Runnable() {
            @Override
            public void run()
            {
                if(autoResetTask != null) {
                    handler.removeCallbacks(autoResetTask);
                    autoResetTask = null;
                }

                pendingRefresh = null;
                loadContent();
                AnalyticsEvents.trackBroadcastFeedView();
            }
        }, 700L);
    }

    @Override
    public void onDiscoverHidden()
    {
        // Leaving the tab marks every queued bulletin as viewed at once.
        getContactStore();

        if(pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
            pendingRefresh = null;
        } else {
            // Reset the list if the tab stays hidden for five minutes
            handler.postDelayed(autoResetTask = new Runnable() {
                @Override
                public void run() {
                    resetList();
                }
            }, 300000L);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        adjustForOrientation(_nueIcon);
    }

    // ----------------------------------------------------
    // Animations, UI, and View Updates
    // ----------------------------------------------------
    /**
     * Resets the bulletin feed to the top of the list (so new items populate it)
     */
    private void resetList()
    {
        if(presenter != null)
            presenter.cancelPage();

        if(adapter != null) {
            // Clear any cards that may be in the view
            adapter.clear();
        }

        // Only scroll to the top if the list actually exists
        if(getView() != null && getListView() != null) {
            getListView().setSelection(0);
            getListView().setVisibility(View.VISIBLE);
        }

        // Schedule a scroll (to ensure the cards move)
        scrollToTop = true;

        // Reset the loaded information
        loadedCount = 0;
        lastVisibleItem = 0;
        if(autoResetTask != null)
            handler.removeCallbacks(autoResetTask);
        autoResetTask = null;
    }

    private void attachScrollListener()
    {
        if(scrollListener != null)
            return;

        // Setup the automatic paging of items in the list
        addScrollListener(scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) { }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // For example, first visible 38 with 8 visible gives 46.
                lastVisibleItem = firstVisibleItem + visibleItemCount;

                int position = firstVisibleItem - getListView().getHeaderViewsCount();
                if(position >= 0 && getListAdapter() != null && position < getListAdapter().getCount()) {
                    BulletinInfo bulletin = (BulletinInfo) getListAdapter().getItem(position);

                    // Only bulletins queued by appendBulletins are marked here. Each is removed
                    // from the queue, and the remaining count is posted.
                    if(pendingReadIds.contains(bulletin.getRemoteId())) {
                        // Mark the bulletin as viewed now
                        BulletinReadMarker.markBulletinAsViewed(bulletin.getRemoteId());
                        pendingReadIds.remove(bulletin.getRemoteId());

                        AccountManager.getInstance().getEventBus().post(
                                new UnviewedCountEvent(pendingReadIds.size()));
                    }
                }

                // Start downloading when we are close to the end
                if(shouldLoadMore()) {
                    loadNextPage();
                }
            }
        });
    }

    private boolean shouldLoadMore()
    {
        // True within 10 rows of the requested count. With loadedCount 50, row 41 loads more and
        // row 40 does not. After a reset both are 0, and 0 > -10 guarantees the first page loads.
        return lastVisibleItem > loadedCount - 10;
    }

    /**
     * Shows the loading indicator
     */
    private void showLoadingIndicator()
    {
        progressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the loading indicator and stops its animation
     */
    private void hideLoadingIndicator()
    {
        progressContainer.clearAnimation();
        progressContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the loading indicator while the list is reloaded
     */
    private void showListLoading()
    {
        showLoadingIndicator();
        hasRequestResults();

        _listFooter.setVisibility(View.GONE);
    }

    /**
     * Shows the list footer once a page has been appended
     */
    private void showFooterContent()
    {
        hideLoadingIndicator();
        hasRequestResults();

        _listFooter.setVisibility(View.VISIBLE);
    }

    private void showEmptyFeed()
    {
        _listFooter.setVisibility(View.GONE);

        hideLoadingIndicator();
        refreshDiscoverView();
    }

    private void stopRefreshing()
    {
        if(_swipeRefreshLayout != null && _swipeRefreshLayout.isRefreshing()) {
            _swipeRefreshLayout.setRefreshing(false);
        }
    }

    private boolean isSendingAsOrganization()
    {
        // An organization ID of 0 means no organization; it is the default when the extra is
        // absent.
        return canSendAsOrganization && organizationId > 0;
    }

    private void saveListPosition()
    {
        // Only cancels the delayed refresh and the auto-reset. No scroll position is stored.
        if(pendingRefresh != null) {
            handler.removeCallbacks(pendingRefresh);
            pendingRefresh = null;
        }

        if(autoResetTask != null) {
            handler.removeCallbacks(autoResetTask);
            autoResetTask = null;
        }
    }

    // ----------------------------------------------------
    // List Item Helpers
    // ----------------------------------------------------
    private void createAdapter()
    {
        // Only organization senders get the editable adapter on the sent tab. Otherwise the sent
        // click subscription is cancelled, so clicks on the old adapter no longer open details.
        if(feedType == FeedType.SENT && isSendingAsOrganization()) {
            adapter = new EditableBulletinAdapter(getActivity(), new ArrayList<BulletinInfo>());
            subscribeSentBulletins((EditableBulletinAdapter) adapter);
        }
        else {
            cancelSentSubscription();
            adapter = new BulletinListAdapter(getActivity(), new ArrayList<BulletinInfo>());
        }

        setListAdapter(adapter);
    }

    private View createHeaderView()
    {
        View headerView;

        // Same test as isSendingAsOrganization(). Only this header has the received and sent tabs.
        if (canSendAsOrganization && organizationId > 0) {
            // Use the header tab view for organizations
            headerView = getLayoutInflater().inflate(R.layout.list_item_bulletins_header_admin, getListView(), false);

            // Create tab bindings
            bindHeaderTabs(headerView);
        } else {
            headerView = getLayoutInflater().inflate(R.layout.list_item_bulletins_header, getListView(), false);
        }

        return headerView;
    }

    private void addHeaderAndFooter()
    {
        // Setup the header for the list
        getListView().addHeaderView(createHeaderView(), null, false);

        // Now add the footer item
        View footerView = getLayoutInflater().inflate(R.layout.list_item_bulletins_footer, getListView(), false);
        getListView().addFooterView(footerView, null, false);
    }

    @Override
    protected ListAdapter createSearchAdapter()
    {
        // Return the current adapter instance that is being used
        return adapter;
    }

    /**
     * Fetches the next page of data appropriate for the selected view
     */
    private void loadNextPage()
    {
        // Check whether the presenter is available (for rotation)
        if(presenter == null)
            return;

        if(feedType == FeedType.RECEIVED) {
            // loadedCount moves on right after the request, so scroll events before the page
            // arrives do not re-request the same offset. For example, 0 becomes 50 after the first
            // call.
            presenter.loadPage(loadedCount, pageSize);
        }
        else {
            presenter.loadOrganizationPage(
                    organizationId, loadedCount, pageSize);
        }

        // Update the loaded count
        loadedCount += pageSize;
    }

    private void setupNewUserExperience()
    {
        // Hide the NUE content for now
        _nueView.setVisibility(View.GONE);
        adjustForOrientation(_nueIcon);
    }

    /**
     * Sets up pull down to refresh pattern on the table list
     */
    private void setupSwipeRefresh()
    {
        // The dimension is converted from dp to pixels for the spinner offset.
        _swipeRefreshLayout.setProgressViewEndTarget(false, (int) getResources().getDimension(
                R.dimen.bulletin_feed_swipe_to_refresh_offset));

        // Setup the brand colors on the refresh layout
        _swipeRefreshLayout.setColorSchemeResources(R.color.prividor_red, R.color.prividor_blue,
                R.color.prividor_green, R.color.prividor_red_button_pressed);

        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    @Override
    public void onEmpty()
    {
        // Clear the adapter of items
        adapter.clear();

        showEmptyFeed();
        stopRefreshing();
    }

    public void getContactStore()
    {
        // Mark all pending bulletins as viewed now
        if(pendingReadIds.size() > 0) {
            // Copied into a primitive array for the bulk marker.
            long[] idArray = new long[pendingReadIds.size()];
            int index = 0;

            for(long id : pendingReadIds)
                idArray[index++] = id;

            BulletinReadMarker.markBulletinsAsViewed(idArray);
            // The count is posted as 0 because the whole queue is about to be cleared.
            AccountManager.getInstance()
                    .getEventBus().post(new UnviewedCountEvent(0));

            pendingReadIds.clear();
        }
    }

    // ----------------------------------------------------
    // Tabs
    // ----------------------------------------------------
    private void bindHeaderTabs(View headerView)
    {
        // Fetch the tab views (have default states)
        this.receivedTab = headerView.findViewById(R.id.bulletin_feed_header_received);
        this.sentTab = headerView.findViewById(R.id.bulletin_feed_header_sent);

        // Set the default state for the received tab
        receivedTab.setSelected(true);

        // Setup the click handlers
        if(subscriptions == null)
            subscriptions = new CompositeSubscription();

        // Both tab states are flipped together. The feedType guard keeps exactly one tab selected.
        subscriptions.add(com.jakewharton.rxbinding.view.RxView.clicks(receivedTab).subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid)
            {
                // Ignore multiple clicks on the same tab
                if(feedType == FeedType.RECEIVED)
                    return;

                receivedTab.setSelected(!receivedTab.isSelected());
                sentTab.setSelected(!sentTab.isSelected());

                feedType = FeedType.RECEIVED;

                // Re-create and update
                createAdapter();
                // The adapter is rebuilt before refresh so the reset clears the new adapter and
                // the next page loads for the new feedType.
                refresh();
                showListLoading();
            }
        }));

        subscriptions.add(com.jakewharton.rxbinding.view.RxView.clicks(sentTab).subscribe(new ApiSubscriber<Void>() {
            @Override
            public void onNext(Void aVoid)
            {
                // Ignore multiple clicks on the same tab
                if(feedType == FeedType.SENT)
                    return;

                receivedTab.setSelected(!receivedTab.isSelected());
                sentTab.setSelected(!sentTab.isSelected());

                feedType = FeedType.SENT;

                // Re-create and update
                createAdapter();
                // The adapter is rebuilt before refresh so the reset clears the new adapter and
                // the next page loads for the new feedType.
                refresh();
                showListLoading();
            }
        }));
    }

    private void cancelSentSubscription()
    {
        if(sentSubscription != null && !sentSubscription.isUnsubscribed())
            sentSubscription.unsubscribe();
        sentSubscription = null;
    }

    /**
     * Only sent bulletins are editable, otherwise use a different subscription to handle click
     * events
     *
     * @param adapter The adapter to handle events for (only supported on the sent tab)
     */
    private void subscribeSentBulletins(EditableBulletinAdapter adapter)
    {
        if(feedType == FeedType.SENT && isSendingAsOrganization()) {
            cancelSentSubscription();
            sentSubscription = adapter.bulletinClicks().subscribe(new BulletinOpenObserver());
        }
    }

    /**
     * Opens the Bulletin in a sub activity
     */
    final class BulletinOpenObserver extends ApiSubscriber<BulletinInfo>
    {
        @Override
        public void onNext(BulletinInfo bulletinInfo)
        {
            // Launch the card view with the given bulletin
            Intent showDetail = BulletinDetailsActivity.createIntent(getContext(), bulletinInfo,
                    organizationId, organizationName);
            // Request code 111 is what the activity result handler below matches on.
            startActivityForResult(showDetail, 111);
        }
    }

    @Override
    public void onLastPageReached()
    {
        _listFooter.setVisibility(View.GONE);
    }

    /**
     * Refreshes the list when the bulletin details screen asks for it
     *
     * @param requestCode 111 when returning from the bulletin details screen
     * @param resultCode 100 when the list should be reloaded
     * @param data Unused
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 111 && resultCode == 100) {
            refresh();
        }
    }

    @Override
    public void refresh()
    {
        resetList();
        loadContent();
    }

    @Override
    public void loadContent()
    {
        if(shouldLoadMore()) {
            loadNextPage();
        }
    }

    @Override
    public View loadPermissions()
    {
        return _nueView;
    }

    @Override
    protected void refreshDiscoverView()
    {
        // Pick the empty-feed message for the selected tab
        if(feedType == FeedType.RECEIVED) {
            _nueText.setText(R.string.bulletins_nue_message);
        }
        else {
            _nueText.setText(R.string.bulletins_nue_message_sent);
        }

        View permissionView = loadPermissions();

        // Show the empty-feed view when nothing is listed
        if (permissionView != null && !isSearchActive() && !hasItems() && permissionView.getVisibility() != View.VISIBLE) {
            permissionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queues unviewed bulletins to be marked as viewed and cancels their notifications
     *
     * @param viewedCards The bulletins that were loaded
     */
    public void appendBulletins(List<BulletinInfo> viewedCards)
    {
        for(BulletinInfo bulletin : viewedCards) {
            // Notifications are cancelled on either tab, but only received bulletins are queued
            // for marking.
            if(isVisibleBulletin(bulletin)) {
                // Only received bulletins are queued
                if(feedType == FeedType.RECEIVED)
                    pendingReadIds.add(bulletin.getRemoteId());

                // Cancel the local notifications for the card (or bulletin)
                NotificationHelper.cancelNextNotification(getContext(),
                        bulletin.getRemoteId());
            }
        }

        // Update the list to show any changes
        if(pendingReadIds.size() > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Whether we should process a notice or not
     */
    public boolean isVisibleBulletin(BulletinInfo bulletin)
    {
        // Fetch the bulletin sender information
        Contact contact = AccountManager.getInstance().requireAccountData()
                .getContactByTalkerId(bulletin.getSenderTalkerId());

        // Skip bulletins sent by the current user or already viewed
        return !(contact != null && contact.getId() == AccountManager.getInstance().requireAccountData().getOwnContactId())
                && bulletin.getViewedAt() == 0;
    }
}
