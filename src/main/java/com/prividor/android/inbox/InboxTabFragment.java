/*
 * Base fragment for inbox tabs: a searchable list plus a search-discovery panel with calendar and
 * Salesforce modules that appears while search is expanded. onAttach caches the InboxActivity
 * host, onViewCreated sets up the list, and bindScrim wires the discovery RecyclerView and its
 * adapter. onExpanded, onCollapsed and refreshResults use the panel views, so bindScrim has to run
 * before them. onResume sets up the list helper once, restores the scroll position and loads
 * content, and onPause saves the position into the fragment arguments. The adapter's holders read
 * meetings and Salesforce objects from the activity's inbox data loader and start compose,
 * conversation, meetings or Salesforce screens for result, which can set scrollToTop.
 */
package com.prividor.android.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.activity.StreamProvider;
import com.prividor.android.api.SalesforceObject;
import com.prividor.android.api.Talker;
import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.compose.RecipientInfo;
import com.prividor.android.conversation.ConversationActivity;
import com.prividor.android.meetings.CalendarEvent;
import com.prividor.android.meetings.MeetingsActivity;
import com.prividor.android.meetings.MeetingsFragment;
import com.prividor.android.people.PeopleListHelper;
import com.prividor.android.salesforce.SalesforceItemClickHandler;
import com.prividor.android.salesforce.SalesforceRecentActivity;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.TaskScheduler;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;
import app.util.KeyboardUtils;
import app.core.util.StringUtils;
import app.util.TimeFormats;

import org.joda.time.DateTime;

public abstract class InboxTabFragment extends StreamProvider {

    /**
     * Modules of the discovery panel. The ordinal doubles as the adapter position, so CALENDAR (0)
     * is listed first and SALESFORCE (1) second, and each module carries string resources for its
     * header and for its view-all action.
     */
    public enum SearchModule {
        CALENDAR(R.string.meetings_title, R.string.searchDiscovery_view_all_meetings), SALESFORCE(R.string.connected_items, R.string.searchDiscovery_view_all_salesforce);

        private final int titleRes;
        private final int actionTitleRes;

        SearchModule(final int titleRes, final int actionTitleRes) {
            this.titleRes = titleRes;
            this.actionTitleRes = actionTitleRes;
        }

        /**
         * Linear scan over values(); returns null for any ordinal other than 0 or 1, so callers
         * such as bind must only pass positions the adapter produced.
         */
        public static SearchModule fromOrdinal(final int ordinal) {

            for (final SearchModule module : SearchModule.values()) {
                if (module.ordinal() == ordinal) {
                    return module;
                }
            }

            return null;
        }

        public int getActionTitleRes() {
            return this.actionTitleRes;
        }

        public int getTitleRes() {
            return this.titleRes;
        }
    }

    /**
     * Set in onAttach by casting the context, so this fragment requires an InboxActivity host.
     */
    protected InboxActivity activity;
    /**
     * One-shot requests consumed by restoreListPosition; scrollToTop is set from onActivityResult.
     */
    protected boolean scrollToTop;
    protected boolean scrollToBottom;
    /**
     * Linear layout to be shown when discover search view is expanded
     */
    private LinearLayout searchDiscoveryLayout;
    private RecyclerView recyclerView;
    private SearchDiscoverAdapter adapter;
    private RecyclerView.OnScrollListener discoveryScrollListener;
    /**
     * Created by the activity in initListHelper; stays null until that method runs while the app
     * is in the foreground.
     */
    protected PeopleListHelper listHelper;

    /**
     * Created lazily by getContactLinker; the view holder passed on the first call is the one kept
     * for later calls.
     */
    private SalesforceItemClickHandler contactLinker;
    /**
     * Dispatcher from AccountManager, fetched on first use by getContactStore and reused
     * afterwards.
     */
    private TaskScheduler contactStore;
    /**
     * Set before initListHelper is called, so helper setup is attempted only on the first
     * onResume, even if that attempt returns early because the app is in background.
     */
    private boolean listInitialized = false;

    /**
     * Subclasses choose the layout; every inbox tab uses inbox_search as its search menu item id.
     */
    protected InboxTabFragment(final int layoutId) {
        super(layoutId, 0, R.id.inbox_search);
    }

    /**
     * Returns the view shown when the list is empty, called the discover view here, or null.
     * hasRequestResults, showViewIfAllowed and isDiscoverVisible all accept null.
     */
    public abstract View loadPermissions();

    /**
     * The result is handed to activity.attachScrollListener in initListHelper.
     */
    protected abstract int hasFavoriteResults();

    public void onDiscoverShown() {
        // Default empty - Does Nothing
    }

    /**
     * Called when search expands so the empty-state view does not sit under the discovery panel;
     * no call is made if the view is already GONE.
     */
    protected void hasRequestResults() {
        final View permissions = this.loadPermissions();
        if (permissions != null && permissions.getVisibility() != View.GONE) {
            permissions.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every onResume, after the scroll position has been restored or the content hidden.
     */
    protected abstract void loadContent();

    public void onDiscoverHidden() {
        // Default empty - Does Nothing
    }

    /**
     * Shows the discover view only if it exists, the list has no items and it is not already
     * VISIBLE, and either search is inactive or override is true. onCollapsed passes true;
     * refreshDiscoverView passes false. After showing the view, updateListLayout re-lays the list
     * around it.
     */
    private void showViewIfAllowed(final boolean override) {
        final View discoverView = this.loadPermissions();

        if (discoverView != null
                && (override || !this.isSearchActive())
                && !this.hasItems()
                && discoverView.getVisibility() != View.VISIBLE) {
            discoverView.setVisibility(View.VISIBLE);
            this.updateListLayout();
        }
    }

    private TaskScheduler getContactStore() {

        if (this.contactStore == null) {
            this.contactStore = AccountManager.getInstance().getDispatcher();
        }

        return this.contactStore;
    }

    /**
     * Stores the first visible position and the top pixel offset of the first child view under
     * listPosition in the arguments, for restoreListPosition. Example: row 12 scrolled 30px past
     * the top saves {12, -30}. With no child views the offset is 0. getArguments() must be
     * non-null at pause time.
     */
    private void saveListPosition() {

        final ListView list = getListView();
        int position = list.getFirstVisiblePosition();
        View v = list.getChildAt(0);
        int offset = (v == null) ? 0 : v.getTop();

        int[] listPosition = {position, offset};

        Bundle args = getArguments();
        args.putIntArray("listPosition", listPosition);
    }

    /**
     * Results mode shows the discovery panel; refreshList below hides it again.
     */
    @Override
    protected void refreshResults() {
        super.refreshResults();
        this.searchDiscoveryLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void refreshList() {
        super.refreshList();
        this.searchDiscoveryLayout.setVisibility(View.GONE);
    }

    /**
     * Landscape uses INVISIBLE rather than GONE, so the view keeps its space in the layout while
     * not being drawn.
     */
    protected void adjustForOrientation(final View discoverView) {
        final int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            discoverView.setVisibility(View.INVISIBLE);
        } else {
            discoverView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the position on every pause so the next onResume can return to it.
        saveListPosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!this.listInitialized) {
            this.listInitialized = true;
            this.initListHelper();
        }

        // With items, the scroll position is restored at once; with none, the content is marked
        // not shown before loadContent runs.
        if (this.hasItems()) {
            this.restoreListPosition();
        } else {
            this.setContentShown(false, false);
        }
        this.loadContent();

        // Invalidating the menu makes onPrepareOptionsMenu run again, which resets the search
        // hint.
        this.activity.invalidateOptionsMenu();
    }

    @Override
    public void onCollapsed() {
        super.onCollapsed();
        // Search is marked inactive before showViewIfAllowed runs, and override is passed as true,
        // so the empty-state view can reappear as the panel is hidden.
        super.setSearchActive(false);
        this.searchDiscoveryLayout.setVisibility(View.GONE);
        this.showViewIfAllowed(true);
        this.activity.showBanners();
    }

    public boolean isDiscoverVisible() {
        final View discoverView = this.loadPermissions();
        return discoverView != null && discoverView.getVisibility() == View.VISIBLE;
    }

    /**
     * Order of precedence: an empty list changes nothing; then scrollToTop, then scrollToBottom,
     * each cleared once used; otherwise the pair saved by saveListPosition. A saved position past
     * the end is clamped, e.g. position 40 with 25 items becomes 24, and the saved offset is kept.
     */
    public void restoreListPosition() {

        final ListView list = getListView();
        final int itemCount = list.getCount();
        if (itemCount == 0) {
            return;
        }
        // scroll to top or bottom if requested
        if (this.scrollToTop) {
            list.setSelection(0);
            this.scrollToTop = false;
            return;
        } else if (this.scrollToBottom) {
            list.setSelection(itemCount - 1);
            this.scrollToBottom = false;
            return;
        }

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        int[] listPosition = args.getIntArray("listPosition");
        // Missing arguments or a malformed entry leave the list where it is.
        if (listPosition == null || listPosition.length != 2) {
            return;
        }

        int position = listPosition[0];
        int offset = listPosition[1];
        if (position >= itemCount) {
            position = itemCount - 1;
        }
        list.setSelectionFromTop(position, offset);
    }

    /**
     * Skipped while the app is in background; because of listInitialized it is not retried on
     * later resumes.
     */
    protected void initListHelper() {
        if (AccountManager.isAppBackground()) {
            return;
        }
        this.listHelper = this.activity.attachScrollListener(this.getListView(), hasFavoriteResults());
    }

    @Override
    public void onExpanded() {
        // notifyDataSetChanged makes the adapter rebind with the loader's current data and
        // re-check the Salesforce account that decides the item count.
        super.setSearchActive(true);
        this.adapter.notifyDataSetChanged();
        this.searchDiscoveryLayout.setVisibility(View.VISIBLE);
        this.hasRequestResults();
        this.activity.hideBanners();
    }

    protected void refreshDiscoverView() {
        this.showViewIfAllowed(false);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final SearchView searchView = this.getSearchView();
        if (searchView != null) {
            final String hint = this.activity.getResources().getString(R.string.inbox_search_hint);
            searchView.setQueryHint(hint);
        }
    }

    /**
     * View lookups happen only once, but each call builds a new adapter and a new scroll listener.
     * The previous listener is removed before the new one is added, so repeated calls leave a
     * single listener on the RecyclerView.
     */
    @Override
    public void bindScrim(final View view) {

        if (this.searchDiscoveryLayout == null) {
            this.searchDiscoveryLayout = view.findViewById(R.id.search_discovery);
        }

        if (this.recyclerView == null) {
            this.recyclerView = this.searchDiscoveryLayout.findViewById(R.id.recycler_view);
        }

        // Make recyclerView faster
        this.recyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        this.recyclerView.setLayoutManager(layoutManager);

        this.adapter = new SearchDiscoverAdapter();

        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.removeOnScrollListener(this.discoveryScrollListener);
        // Any change of scroll state in the panel hides the soft keyboard, using the fragment's
        // root view as the focus reference.
        this.discoveryScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                final View currentFocus = InboxTabFragment.this.getView();
                if (currentFocus != null) {
                    KeyboardUtils.hideKeyboard(currentFocus);
                }
            }
        };
        this.recyclerView.addOnScrollListener(this.discoveryScrollListener);
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setupList(this.getListView());
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.activity = (InboxActivity) context;
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        // Every screen started here uses request code 0, so only the result code matters:
        // RESULT_OK asks the next restoreListPosition to jump to the top, any other result clears
        // that request.
        this.scrollToTop = resultCode == Activity.RESULT_OK;
    }

    /**
     * Passes the given listener on to the list helper.
     */
    protected void addScrollListener(final AbsListView.OnScrollListener scrollListener) {
        // Mirrors the check in initListHelper, which leaves listHelper unset in background.
        if (AccountManager.isAppBackground()) {
            return;
        }
        this.listHelper.addScrollListener(scrollListener);
    }

    private SalesforceItemClickHandler getContactLinker(final SearchDiscoverAdapter.ViewHolder viewHolder) {

        if (this.contactLinker == null) {
            this.contactLinker = new SalesforceItemClickHandler(this.getActivity(), this, viewHolder);
        }

        return this.contactLinker;
    }

    /**
     * Lists the discovery modules. Each row shows a module title, up to two items and a view-all
     * action.
     */
    public class SearchDiscoverAdapter extends RecyclerView.Adapter<SearchDiscoverAdapter.ViewHolder> {

        private boolean hasSalesforce() {
            return getStore().getSalesforceAccount() != null;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder,
                                     final int position) {
            viewHolder.bind(position);
        }

        /**
         * Counts both modules by default. Without a Salesforce account the count drops to 1, so
         * only position 0 (CALENDAR) is bound; the dropped module has the last ordinal, so
         * positions still match SearchModule ordinals.
         */
        @Override
        public int getItemCount() {

            int itemCount = SearchModule.values().length; // calendar is always included
            if (!this.hasSalesforce()) {
                itemCount--;
            }
            return itemCount;
        }

        /**
         * The int argument is the view type and is ignored: every module inflates the same row
         * layout, with attachToRoot false as RecyclerView requires.
         */
        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup group,
                                             final int position) {

            final Context context = group.getContext();
            final LayoutInflater inflater = LayoutInflater.from(context);

            final View itemView = inflater.inflate(R.layout.search_discovery_module, group, false);
            return new ViewHolder(itemView);
        }

        /**
         * Binds one module row and handles clicks on its items and on its view-all action.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.textView_module_title)
            TextView _moduleTitle;
            @BindView(R.id.linearLayout_first_item)
            LinearLayout _firstItem;
            @BindView(R.id.linearLayout_second_item)
            LinearLayout _secondItem;
            @BindView(R.id.imageView_first_item)
            ImageView _firstIcon;
            @BindView(R.id.imageView_second_item)
            ImageView _secondIcon;
            @BindView(R.id.textView_first_item_title)
            TextView _firstTitle;
            @BindView(R.id.textView_first_item_subtitle)
            TextView _firstSubtitle;
            @BindView(R.id.textView_second_item_title)
            TextView _secondTitle;
            @BindView(R.id.textView_second_item_subtitle)
            TextView _secondSubtitle;
            @BindView(R.id.textView_search_disco_view_all_items)
            TextView _allItems;

            public ViewHolder(final View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);

            }

            /**
             * Uses the first two entries of the loader's meetings array. A null entry hides its
             * own row through bindMeetingItem; a null array hides both rows.
             */
            private void bindMeetings() {

                final CalendarEvent[] meetings = InboxTabFragment.this.activity.getInboxDataLoader().getMeetings();

                if (meetings != null) {
                    bindMeetingItem(this._firstItem, this._firstTitle, this._firstSubtitle, meetings[0]);
                    bindMeetingItem(this._secondItem, this._secondTitle, this._secondSubtitle, meetings[1]);
                } else {
                    this._firstItem.setVisibility(View.GONE);
                    this._secondItem.setVisibility(View.GONE);
                }
            }

            /**
             * Same layout rules as bindMeetings, applied to the loader's Salesforce objects, with
             * each item also getting an icon.
             */
            private void bindSalesforce() {

                final SalesforceObject[] items = InboxTabFragment.this.activity.getInboxDataLoader().getSalesforceObjects();

                if (items != null) {
                    this.bindSalesforceItem(this._firstItem, this._firstTitle, this._firstSubtitle, this._firstIcon, items[0]);
                    this.bindSalesforceItem(this._secondItem, this._secondTitle, this._secondSubtitle, this._secondIcon, items[1]);
                } else {
                    this._firstItem.setVisibility(View.GONE);
                    this._secondItem.setVisibility(View.GONE);
                }
            }

            /**
             * The listener is replaced on every bind, so a recycled holder never keeps the other
             * module's action; the result returns to onActivityResult.
             */
            private void openMeetingsOnClick() {

                this._allItems.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        InboxTabFragment.this.startActivityForResult(MeetingsActivity.createIntent(InboxTabFragment.this.activity), 0);
                        ActivityTransitions.enterFromRight(InboxTabFragment.this.activity);
                    }
                });
            }

            private void openSalesforceOnClick() {
                this._allItems.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        InboxTabFragment.this.startActivityForResult(SalesforceRecentActivity.newIntent(InboxTabFragment.this.activity), 0);
                        ActivityTransitions.enterFromRight(InboxTabFragment.this.activity);
                    }
                });
            }

            /**
             * midnight is the start of tomorrow. Only start times strictly after it get a day
             * label. Example: at 15:00 on a Tuesday, a Wednesday 09:00 meeting is labelled, while
             * a Tuesday 18:00 meeting or one exactly at Wednesday 00:00 returns null.
             */
            private String formatRelativeDate(final long startTime) {

                final DateTime referenceTime = DateTime.now();
                final DateTime midnight = referenceTime.withTimeAtStartOfDay().plusDays(1);
                if (startTime > midnight.getMillis()) {
                    // only show dates after start of tomorrow
                    return TimeFormats.formatDayLabel(startTime, referenceTime, InboxTabFragment.this.getActivity());
                }

                return null; // show nothing for today (clock time will be shown next)
            }

            private void bind(final int position) {
                // Headers come from the module at this position, which getItemCount keeps within
                // the two valid ordinals.
                this._moduleTitle.setText(SearchModule.fromOrdinal(position).getTitleRes());
                this._allItems.setText(SearchModule.fromOrdinal(position).getActionTitleRes());

                switch (position) {
                    case 0:
                        // Calendar rows use a fixed event icon on both items; Salesforce icons are
                        // chosen per item in bindIcon.
                        this._firstIcon.setImageResource(R.drawable.ic_event_medium_dark_24dp);
                        this._secondIcon.setImageResource(R.drawable.ic_event_medium_dark_24dp);
                        this.bindMeetings();
                        this.openMeetingsOnClick();
                        break;
                    case 1:
                        this.bindSalesforce();
                        this.openSalesforceOnClick();
                        break;
                }
            }

            /**
             * Builds the subtitle as an optional day label, then the clock time and an optional
             * am/pm marker. Example: a meeting tomorrow at 9:30 reads as the day label followed by
             * ", 9:30" and the marker; one later today reads "9:30" plus the marker; when the
             * marker is null no trailing space is added.
             */
            private void bindMeetingItem(final LinearLayout linearLayout, final TextView title, final TextView subtitle, final CalendarEvent meeting) {
                if (meeting != null) {
                    linearLayout.setVisibility(View.VISIBLE);
                    String sub = "";
                    final String titleText = meeting.getTitle();
                    title.setText(titleText);
                    final long startTimeMillis = meeting.getStartTime();
                    final String startTime = TimeFormats.formatClockTime(startTimeMillis, InboxTabFragment.this.activity);
                    final String amPm = TimeFormats.formatAmPm(startTimeMillis, InboxTabFragment.this.activity);
                    final String relativeDate = this.formatRelativeDate(startTimeMillis);
                    if (null != relativeDate) {
                        sub = relativeDate + ", ";
                    }
                    sub += startTime + ((null != amPm) ? (" " + amPm) : "");
                    subtitle.setText(sub);
                    this.setMeetingClick(linearLayout, meeting);
                } else {
                    linearLayout.setVisibility(View.GONE);
                }
            }

            /**
             * Opens compose as a group draft for the meeting: attendee contact ids, the meeting
             * title as the title, one-to-one disabled, and the event id as the meeting group id.
             */
            private void setMeetingClick(final View layout, final CalendarEvent event) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Attendees are saved as contacts first, so that getContactIdsByAddress can resolve
                        // their emails to ids.
                        MeetingsFragment.saveAttendeesAsContacts(event.getAttendees());
                        final long[] ids = InboxTabFragment.this.getStore().getContactIdsByAddress(event.getAttendeeEmails());
                        final ComposeActivity.Builder builder = ComposeActivity.builder(InboxTabFragment.this.activity);
                        builder.setContactIds(ids);
                        builder.setTitle(event.getTitle());
                        builder.setAllowsOneToOne(false);
                        builder.setMeetingGroupId(event.getId());

                        final Intent intent = builder.build();

                        InboxTabFragment.this.startActivityForResult(intent, 0);
                        ActivityTransitions.enterFromRight(InboxTabFragment.this.activity);
                    }
                });
            }

            /**
             * The subtitle joins display type and domain email with no separator and then
             * capitalizes the result. A null item hides its row.
             */
            private void bindSalesforceItem(final LinearLayout linearLayout, final TextView title, final TextView subtitle, final ImageView icon, final SalesforceObject item) {

                if (null != item) {
                    linearLayout.setVisibility(View.VISIBLE);
                    final String titleText = item.getDisplayName();
                    title.setText(titleText);
                    final String subText = item.getDisplayType() + item.getDomainEmail();
                    subtitle.setText(StringUtils.capitalize(subText));
                    this.bindIcon(icon, item);
                    this.setSalesforceClick(linearLayout, item);
                } else {
                    linearLayout.setVisibility(View.GONE);
                }
            }

            /**
             * Checks the type predicates in a fixed order, and the first match wins; an object
             * matching none of them gets ic_orders. A null icon view leaves the row without an
             * icon change.
             */
            private void bindIcon(final ImageView icon, final SalesforceObject item) {
                if (null != icon) {
                    int res = 0;
                    if (item.isOpportunity()) {
                        res = R.drawable.opportunity_sfdc;
                    } else if (item.isLead()) {
                        res = R.drawable.lead_sfdc;
                    } else if (item.isAccount()) {
                        res = R.drawable.account_sfdc;
                    } else if (item.isContact()) {
                        res = R.drawable.contact_sfdc;
                    } else if (item.isInstalledProduct()) {
                        res = R.drawable.installed_product_smax;
                    } else if (item.isServiceOrder()) {
                        res = R.drawable.smax_work_order;
                    } else if (item.isLocationObject()) {
                        res = R.drawable.ic_location;
                    } else {
                        res = R.drawable.ic_orders;
                    }

                    if (res != 0) {
                        icon.setImageResource(res);
                        icon.setVisibility(View.VISIBLE);
                    } else {
                        icon.setVisibility(View.INVISIBLE);
                    }
                }
            }

            private void setSalesforceClick(final View layout, final SalesforceObject item) {

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        final SalesforceItemClickHandler linker = new SalesforceItemClickHandler(InboxTabFragment.this.getActivity(), ViewHolder.this.getOuterAdapter().getOuterFragment(), ViewHolder.this);
                        // The shared contact linker's preview loader runs on the account
                        // dispatcher with the tapped item.
                        InboxTabFragment.this.getContactStore().execute(ViewHolder.this.getOuterAdapter().getOuterFragment().getContactLinker(ViewHolder.this).getPreviewLoader(), item);
                    }
                });
            }

            /**
             * Resolution order: no email address logs an error and stops; a known contact with a
             * conversation opens that conversation; a known contact without one opens compose by
             * id; an unknown address opens compose to that address, named from the Salesforce
             * person's talker.
             */
            public void openSalesforceObject(final SalesforceObject salesforceObject) {

                final String emailAddress = salesforceObject.getEmailAddress();
                if (emailAddress == null) {
                    AppLogger.logError("InboxTabFragment", "startActivityForContact: no talker found", new IllegalStateException("No salesforce talker"));
                    return;
                }

                final Contact contact = InboxTabFragment.this.getStore().getContactByEmail(emailAddress);
                if (contact != null) {
                    final ConversationInfo conversation = InboxTabFragment.this.getStore().getConversationForTalker(contact.getId());
                    if (conversation != null) {
                        // contact with conversation, open the conversation
                        this.openConversation(conversation);
                    } else {
                        // contact without a conversation, open compose for the contact
                        this.openComposeById(contact.getId());
                    }
                } else {
                    // no contact, open compose to email address
                    this.composeToEmail(emailAddress, salesforceObject.getSalesforcePerson().getTalker());
                }
            }

            /**
             * Ids of zero or below are ignored, so no compose screen opens without a valid
             * contact.
             */
            protected void openComposeById(final long contactId) {
                if (contactId <= 0) {
                    return;
                }
                final ComposeActivity.Builder builder = ComposeActivity.builder(InboxTabFragment.this.activity);
                builder.addContactId(contactId);
                builder.setPopTransition(false);

                final Intent intent = builder.build();
                InboxTabFragment.this.startActivityForResult(intent, 0);
                ActivityTransitions.enterFromRight(InboxTabFragment.this.activity);
            }

            /**
             * The recipient takes the raw address plus the talker's first and last name, since no
             * stored contact exists for it.
             */
            protected void composeToEmail(final String emailAddress, final Talker talker) {
                final RecipientInfo recipient = new RecipientInfo(emailAddress, talker.getFirstName(), talker.getLastName());

                final ComposeActivity.Builder builder = ComposeActivity.builder(InboxTabFragment.this.activity);
                builder.addComposableContact(recipient);
                builder.setPopTransition(false);

                final Intent intent = builder.build();
                InboxTabFragment.this.startActivityForResult(intent, 0);
                ActivityTransitions.enterFromRight(InboxTabFragment.this.activity);
            }

            public void openConversation(final ConversationInfo info) {
                if (info == null) {
                    return;
                }
                final Intent intent = ConversationActivity.createIntent(InboxTabFragment.this.activity, info);
                InboxTabFragment.this.startActivityForResult(intent, 0);
                ActivityTransitions.enterFromRight(InboxTabFragment.this.activity);
            }

            /**
             * Used by the click handlers to reach the fragment through the adapter.
             */
            final SearchDiscoverAdapter getOuterAdapter() {
                return SearchDiscoverAdapter.this;
            }
        }

        /**
         * Lets a view holder reach the fragment, which getContactLinker and the click handler
         * construction need.
         */
        final InboxTabFragment getOuterFragment() {
            return InboxTabFragment.this;
        }

    }
}
