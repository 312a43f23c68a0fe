/*
 * Shows message search results for one conversation, which is named by the launching intent's
 * conversationId extra, and can pre-run a query taken from its searchQuery extra. onCreate binds
 * the views with ButterKnife and sets up the toolbar and search box before building the header and
 * the result list. A submitted query is stored in searchQuery, and searchMessages() runs the
 * repository search off the main thread. SearchResultSubscriber puts each returned page into
 * SearchResultAdapter and the grouped total into resultCount, which the scroll listener compares
 * with the loaded rows to suggest refining the query. The query is saved through SearchQueryPrefs
 * on pause and when a result is opened, and cleared by the cancel action.
 */
package com.prividor.android.conversation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.prividor.android.api.Message;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.core.AccountManager;
import app.model2.ConversationInfo;
import app.model2.Contact;
import app.rx.ApiSubscriber;
import app.util.AvatarBinder;
import app.util.SnackbarUtils;
import app.util.TimeFormats;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ConversationSearchActivity extends AppCompatActivity
{
    /**
     * These view fields are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView( R.id.searchToolBar )
    Toolbar _toolBar;
    @BindView( R.id.conversation_name )
    TextView conversationTitleName;
    @BindView( R.id.composer_contact_avatar )
    TextView _contactDefaultView;
    @BindView( R.id.composer_contact_avatar_image )
    ImageView _contactAvatarImage;
    @BindView( R.id.message_count )
    TextView messageResultCount;
    @BindView( R.id.message_list_view )
    ListView listView;
    @BindView( R.id.composer_contact_avatar_container )
    RelativeLayout _contactAvatarContainer;
    @BindView( R.id.conversation_group_icon )
    ImageView _groupAvatar;
    @BindView( R.id.search_view )
    SearchView _searchView;

    /**
     * Set only when bindConversationHeader starts a search for a query that came in the intent; a
     * query typed and submitted later does not set it. It decides whether onPause and result
     * clicks save the query.
     */
    boolean searchQueryApplied = false;

    private static String TAG = ConversationSearchActivity.class.getSimpleName();

    /**
     * Stays 0 when the intent has no conversationId extra, and onCreate finishes the activity in
     * that case.
     */
    private long conversationId;
    private ConversationMessagesRepository searchManager;
    private CompositeSubscription subscriptions;
    /**
     * Null or empty means no query; it is first read from the intent and replaced on each submit
     * from the search box.
     */
    String searchQuery;
    SearchResultAdapter resultAdapter;
    /**
     * Grouped total from the last search page, which can be larger than the number of rows in the
     * adapter; it stays 0 until a page arrives.
     */
    int resultCount;


    private void setupToolbar()
    {
        setSupportActionBar( _toolBar );

        final ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
        }
    }

    /**
     * Treats a missing extra (null) and an empty string alike as no query.
     */
    private boolean isQueryEmpty()
    {
        return searchQuery == null || searchQuery.isEmpty();
    }

    /**
     * Starts with an empty adapter and a listener that checks for the end of the list only when
     * scrolling comes to rest, not on every scroll frame.
     */
    private void setupResultList()
    {
        resultAdapter = new SearchResultAdapter( this, new ArrayList<Message>() );
        listView.setAdapter( resultAdapter );
        listView.setOnScrollListener( new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged( AbsListView view, int scrollState )
            {
                if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE )
                {
                    // Subtracts the header and footer counts to turn a list position into an
                    // adapter index; for example, last visible position 19 with no headers or
                    // footers and 20 rows loaded gives 19, which meets the check below 19 >= 20 -
                    // 1.
                    final int lastVisibleIndex = listView.getLastVisiblePosition() - listView.getHeaderViewsCount()
                            - listView.getFooterViewsCount();
                    if( lastVisibleIndex >= ( resultAdapter.getCount() - 1 ) )
                    {

                        // Example: resultCount 57 with 20 rows loaded shows the hint with 20; once
                        // every row is loaded, 20 > 20 fails and no hint appears.
                        if( resultCount > resultAdapter.getCount() )
                        {
                            showRefineResultsToast( resultAdapter.getCount() );
                        }
                    }

                }
            }

            // Left empty because only the idle state matters here; the interface requires the
            // method.
            @Override
            public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
            {

            }
        } );

    }

    /**
     * Looks up the conversation by remote id in the current account's data and fills the header,
     * then either starts the intent's query or shows "No Results" without searching.
     */
    private void bindConversationHeader()
    {
        final ConversationInfo conversation = AccountManager.getInstance().requireAccountData()
                .getConversationRecordByRemote( conversationId );

        // One-to-one chats show the contact avatar and hide the group icon, while other
        // conversations do the reverse, so exactly one of the two is visible.
        if( conversation.isOneToOne() )
        {
            _contactAvatarContainer.setVisibility( View.VISIBLE );
            _groupAvatar.setVisibility( View.GONE );
            AvatarBinder.bindAvatar( _contactDefaultView, _contactAvatarImage, conversation.findRelatedBuilder() );
        }
        else
        {
            _contactAvatarContainer.setVisibility( View.GONE );
            _groupAvatar.setVisibility( View.VISIBLE );
            AvatarBinder.bindGroup( _groupAvatar, conversation );
        }

        conversationTitleName.setText( conversation.getDisplayName() );
        // A non-empty intent query is marked as applied, so onPause and result clicks will save it
        // later.
        if( !isQueryEmpty() )
        {
            searchQueryApplied = true;
            messageResultCount.setText( "Searching...");
            // submit is false, so this fills the box without calling onQueryTextSubmit; the search
            // is started directly instead.
            _searchView.setQuery( searchQuery, false);
            searchMessages();
        }
        else
        {
            messageResultCount.setText( "No Results");
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    /**
     * Reads searchQuery at the moment of the call, so callers assign it first, as
     * onQueryTextSubmit does.
     */
    void searchMessages()
    {
        // Work runs on the io scheduler and results return on the main thread, because the
        // subscriber updates the adapter and views. Any earlier search is cancelled first, and
        // each call is added to subscriptions so all searches can be cancelled together.
        subscriptions.clear();
        final Subscription searchCall = searchManager.searchMessages( conversationId, searchQuery )
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( new SearchResultSubscriber() );

        subscriptions.add( searchCall );
    }

    /**
     * Restyles the search plate, opens the search box expanded, and routes each submitted query
     * into searchMessages; typing alone starts no search.
     */
    public void setupSearchView()
    {
        final View searchPlate = _searchView.findViewById( R.id.search_plate );

        if (searchPlate != null) {
            searchPlate.setBackgroundResource(R.drawable.search_oval_background);
        }

        if( _searchView != null )
        {
            _searchView.setIconified( false );

            _searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit( String query )
                {
                    searchQuery = query;
                    searchMessages();

                    // Returning false leaves the SearchView's default submit action in place, in
                    // addition to the search started above.
                    return false;
                }

                @Override
                public boolean onQueryTextChange( String newText )
                {
                    return false;
                }
            } );
        }
    }

    /**
     * total is the number of rows already loaded, not the server total, and it fills the format
     * argument of the string resource.
     */
    public void showRefineResultsToast( int total )
    {
        SnackbarUtils.createLongSnackbar( this,
                getString( R.string.search_message_results_refine_text, total ) ).show();
    }

    /**
     * resultCount feeds the scroll check for the refine hint. A count of one takes the singular
     * string; 0 and more than one the plural.
     */
    void updateResultCount( final int totalResults )
    {
        resultCount = totalResults;
        messageResultCount.setText(
                totalResults == 1 ? getString( R.string.search_message_result_conversation, totalResults )
                        : getString( R.string.search_message_results_conversation, totalResults ) );
    }

    /////////////////////////
    //  --  Overrides  --  //
    /////////////////////////

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {

        // The layout, toolbar and search box are set up before the intent is checked, so a launch
        // without a conversationId still inflates the screen and then finishes at once.
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_conversation_search );
        ButterKnife.bind( this );
        setupToolbar();
        setupSearchView();
        // The default 0 also serves as the marker for a missing id.
        conversationId = getIntent().getLongExtra( "conversationId", 0 );
        // May be null; isQueryEmpty handles both null and empty later.
        searchQuery = getIntent().getStringExtra( "searchQuery" );
        if( conversationId == 0 )
        {
            finish();
            return;
        }
        // The repository and the subscription container are only created after the id check, which
        // is why onDestroy tests subscriptions for null.
        searchManager = new ConversationMessagesRepository();
        subscriptions = new CompositeSubscription();
        // The header may start a search before setupResultList creates resultAdapter; the results
        // are delivered through the main-thread scheduler, and onNext needs the adapter to exist
        // by the time they arrive.
        bindConversationHeader();
        setupResultList();
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu )
    {
        // The cancel item shows a Button in its action view, labelled with the item's title;
        // tapping it clears the saved query before finishing, while the up arrow finishes without
        // clearing it.
        getMenuInflater().inflate( R.menu.menu_cancel, menu );
        final MenuItem logoutItem = menu.findItem( R.id.cancel_action );
        if( logoutItem != null )
        {
            ( (Button) logoutItem.getActionView().findViewById( R.id.button ) ).setText( logoutItem.getTitle() );
            ( (Button) logoutItem.getActionView().findViewById( R.id.button ) )
                    .setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            SearchQueryPrefs.clearSearchQuery();
                            finish();
                        }
                    } );
        }

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The stored query is overwritten with the current searchQuery only when one is already
        // stored and this screen ran an intent-supplied query; otherwise the prefs are left
        // unchanged.
        String tempQuery = SearchQueryPrefs.getSearchQuery();
        if( !tempQuery.isEmpty() && searchQueryApplied )
        {
            SearchQueryPrefs.saveSearchQuery( searchQuery );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( !isQueryEmpty() )
        {
            // With a query present, focus is taken from the search box and the soft keyboard stays
            // hidden, so the results are not covered on return.
            _searchView.clearFocus();
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if( subscriptions != null )
        {
            // unsubscribe() stops any running search and makes the composite reject later
            // additions, so no page reaches the subscriber after destroy.
            subscriptions.unsubscribe();
        }
    }


    /**
     * Receives each search page on the main thread. A null page or a null message list is logged
     * and ignored, which leaves the previous rows and count on screen; otherwise the rows are
     * replaced wholesale.
     */
    private class SearchResultSubscriber extends ApiSubscriber<ConversationMessagesRepository.MessagesPage>
    {

        @Override
        public void onNext( final ConversationMessagesRepository.MessagesPage pageData )
        {
            if( pageData == null )
            {
                Log.d( TAG, "Error getting messages " + pageData );
                return;
            }

            final List<Message> messages = pageData.getMessages();

            if( messages == null )
            {
                Log.d( TAG, "Error getting messages " + messages );
                return;
            }

            Log.d( TAG, "Messages result : " + messages.size() );
            Log.d( TAG, "Messages total : " + pageData.getGroupedTotal() );
            resultAdapter.setMessages( messages );
            // The grouped total, not messages.size(), sets both the label and resultCount, so the
            // label can report more matches than the rows loaded.
            updateResultCount( pageData.getGroupedTotal() );
        }

        @Override
        public void onError( final Throwable e )
        {
            // ApiSubscriber's own error handling runs first; String.valueOf turns a null message
            // into the text "null" for the log.
            super.onError( e );
            Log.d( TAG, String.valueOf( e.getMessage() ) );
        }

    }

    /**
     * SearchResultAdapter for search result list view
     */
    class SearchResultAdapter extends BaseAdapter
    {
        /**
         * Used both for formatting timestamps and for starting the conversation activity when a
         * row is tapped.
         */
        private Context context;

        private final LayoutInflater inflater;
        private List<Message> messages;
        /**
         * Date boundaries are computed once in the constructor and passed to
         * TimeFormats.formatChatTimestamp for every row; later setMessages calls reuse them.
         */
        private DateTime now;
        private DateTime startOfToday;
        private DateTime startOfTomorrow;
        private DateTime weekAgo;
        private DateTime yearAgo;

        public SearchResultAdapter( final Context context, List<Message> messages )
        {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            this.messages = messages;
            initDateBoundaries();
        }

        @Override
        public int getCount()
        {
            // A null list is reported as zero rows instead of failing.
            return messages != null ? messages.size() : 0;
        }

        @Override
        public long getItemId( int position )
        {
            // Row ids are message ids; together with hasStableIds returning true, the list can
            // match rows by message across setMessages calls.
            return getItem( position ).getId();
        }

        @Override
        public Message getItem( int index )
        {
            return messages.get( index );
        }

        @Override
        public View getView( final int position, View convertView, final ViewGroup parent )
        {
            final ResultViewHolder holder;
            // Only new rows inflate the layout and cache their children in a ResultViewHolder tag;
            // recycled rows reuse the holder, so every text and the listener are set again on each
            // call.
            if( convertView == null )
            {
                convertView = inflater.inflate( R.layout.list_item_message_result, parent, false );
                holder = new ResultViewHolder();
                holder.container = convertView.findViewById( R.id.message_result_container );
                holder.bodyText = convertView.findViewById( R.id.message_body );
                holder.dateText = convertView.findViewById( R.id.message_date );
                holder.senderName = convertView.findViewById( R.id.sender_name );
                convertView.setTag( holder );
            }
            else
            {
                holder = (ResultViewHolder) convertView.getTag();
            }
            final Message message = getItem( position );
            // The sender name is cleared, then filled only when the talker maps to a known contact.
            holder.senderName.setText( null );
            if( message.getTalker() != null )
            {
                final Contact contact = AccountManager.getInstance().requireAccountData()
                        .getContactByTalkerId( message.getTalker().getId() );
                if( contact != null )
                {
                    holder.senderName.setText( contact.getDisplayName() );
                }
            }

            // Bolds the matched ranges of the body for this message.
            holder.bodyText.setText( buildHighlightedBody( message ) );

            // The date text is chosen against the fixed boundaries from initDateBoundaries.
            holder.dateText
                    .setText( TimeFormats.formatChatTimestamp( context,
                            message.getTimestamp().getMillis(), now,
                            startOfToday, startOfTomorrow, weekAgo, yearAgo ) );

            // A fresh listener replaces any listener left on a recycled row; it captures position
            // and rereads the item only when tapped.
            holder.container.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( final View v )
                {
                    // The query is saved only when it came from the intent, matching the rule in
                    // onPause.
                    if( searchQueryApplied )
                    {
                        SearchQueryPrefs.saveSearchQuery( searchQuery );
                    }
                    // The conversation is looked up again at tap time and passed with the tapped
                    // message's id and the current query to
                    // ConversationActivity.createSearchIntent.
                    final ConversationInfo conversation = AccountManager.getInstance().requireAccountData()
                            .getConversationRecordByRemote( conversationId );
                    Intent intent = ConversationActivity
                            .createSearchIntent( context, conversation, getItem( position ).getId(), searchQuery );
                    Log.d( "InboxSearchAdapter", "Setting query as in the intent :" + searchQuery );
                    context.startActivity( intent );
                }
            } );

            return convertView;
        }

        private class ResultViewHolder
        {
            TextView bodyText;
            TextView dateText;
            TextView senderName;
            LinearLayout container;

        }


        /**
         * Valid because getItemId returns each message's own id rather than its position.
         */
        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        /**
         * Returns boldened body string for matching searched words.
         */
        private SpannableStringBuilder buildHighlightedBody( Message message )
        {
            // The body starts without styling, and a message with no highlight data is returned as
            // plain text.
            SpannableStringBuilder style = new SpannableStringBuilder( message.getBody() );
            if( message.getSearchHighlights() == null )
            {
                return style;
            }
            // Only the ranges listed for the body are applied.
            applyHighlights( style, message.getSearchHighlights().getBody() );

            return style;
        }

        /**
         * Each highlight is a [start, length] pair, so the end is start plus length; for an
         * 11-character body and the pair [6, 5], bold covers indices 6 to 11. Pairs are applied in
         * order and modify text in place.
         */
        private SpannableStringBuilder applyHighlights( SpannableStringBuilder text,
                                                        List<List<Integer>> highlights )
        {
            if( highlights != null && highlights.size() > 0 )
            {
                // Iterate of the parsed highlights and applies bold native Spans to search result text
                for( int i = 0; i < highlights.size(); i++ )
                {
                    final int startIndex = highlights.get( i ).get( 0 );
                    final int endIndex = highlights.get( i ).get( 1 ) + startIndex;

                    // On the first pair that is negative, reversed or past the text's end, the
                    // error is recorded to Crashlytics and the text is returned with only the
                    // earlier spans applied; later pairs are skipped.
                    if( startIndex < 0 || endIndex < 0 || endIndex < startIndex || endIndex > text.length() )
                    {
                        final IndexOutOfBoundsException exception = new IndexOutOfBoundsException(
                                "Search highlight indices out of bounds " + "startIndex= " + startIndex + "endIndex= " + endIndex +
                                        "text " + text );
                        FirebaseCrashlytics.getInstance().recordException( exception );
                        return text;
                    }
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold range from growing when text is
                    // inserted at either edge.
                    text.setSpan( new StyleSpan( Typeface.BOLD ), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                }
            }
            return text;
        }

        /**
         * Boundaries use the local start of day: for day D at 15:00, startOfToday is D at 00:00,
         * startOfTomorrow is D+1, weekAgo is D-6 (today plus six earlier days), and yearAgo is D+1
         * one year earlier.
         */
        private void initDateBoundaries()
        {
            now = DateTime.now();
            startOfToday = now.withTimeAtStartOfDay();
            startOfTomorrow = startOfToday.plusDays( 1 );
            weekAgo = startOfToday.minusDays( 6 );
            yearAgo = startOfTomorrow.minusYears( 1 );
        }


        /**
         * Swaps in the given list as the adapter's backing list and redraws the rows.
         */
        void setMessages( List<Message> messages )
        {
            this.messages = messages;
            notifyDataSetChanged();
        }

    }


}
