/*
 * Shows a list of conversations read from the store, in three sections: a padding header, one row
 * per conversation, and a footer. loadCallback fetches a cursor and its remote ids, and its
 * deliver step rebuilds the rows and the empty state. Rows can be dragged into a new order, which
 * lives only in the adapter's position-to-row array until saveListPosition writes the ordered ids
 * through addTalkers on pause or hide. Each row's overflow button opens a dialog that either drops
 * the row with an animation or moves it to the top. Reloads are skipped while a drag is in
 * progress or an order is unsaved.
 */
package com.prividor.android.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import app.core.AnalyticsEvents;
import app.core.TaskScheduler;
import app.core.util.ArrayUtils;
import app.core.util.Preconditions;
import app.database.tables.ConversationTable;
import app.errors.ConversationSyncResult;
import app.errors.RefreshResult;
import app.model2.ConversationInfo;
import app.util.ActivityTransitions;
import app.util.Animations;
import app.util.AvatarBinder;
import app.util.DisplayUtils;
import app.util.MessageDialogFragment;
import app.util.PrimitiveUtils;
import app.util.Toaster;

import com.prividor.android.R;
import com.prividor.android.adapters.CompositeAdapter;
import com.prividor.android.adapters.TextAdapter;
import com.prividor.android.inbox.InboxTabFragment;
import com.prividor.android.people.MoveableListView;

public class GroupsFragment extends InboxTabFragment implements MessageDialogFragment.ItemsListener {

    /**
     * These are set by ButterKnife.bind in onCreateView and set to null again by unbind in
     * onDestroyView, so use them only between those two calls.
     */
    @BindView(R.id.groups_nue) View _nueView;
    @BindView(R.id.groups_nue_image) AppCompatImageView _nueIcon;
    @BindView(android.R.id.list) MoveableListView _listView;

    /**
     * Created in onCreate, so it outlives view recreation; its cursor is released in onDestroy.
     */
    private GroupsAdapter groupsAdapter;
    private Handler handler;
    private Drawable defaultSelector;
    /**
     * True from the start of a drag until the item is dropped; while it is set, loadContent does
     * nothing.
     */
    private boolean hoverActive;
    /**
     * Holds the delayed analytics call so onDiscoverHidden can cancel it.
     */
    private Runnable pendingRunnable;
    private Unbinder unbinder;
    /**
     * Computed in setupListView and applied again each time groupsAdapter becomes the list
     * adapter.
     */
    private int dividerHeight;
    /**
     * Set by a drag or a removal and cleared by saveListPosition. While it is true no reload runs,
     * because updateCursor would reset the order to cursor order and lose the unsaved arrangement.
     */
    private boolean orderChanged;
    /**
     * Taken from the list's first layout and used for the sideways slide of the removal animation;
     * it is 0 before that layout.
     */
    private int listWidth;
    /**
     * Set when the selection screen returns RESULT_OK. The next delivery that has rows clears it
     * and scrolls to the end.
     */
    protected boolean pendingScroll;
    /**
     * The row whose overflow dialog is open, read back by onItemSelected.
     */
    private ConversationInfo pinOptionsGroup;
    private int pinOptionsPosition;
    private boolean hasGroups;
    /**
     * Together with canCreateGroup, this picks which branch getContactStore takes.
     */
    private boolean noGroupsAvailable;
    private boolean canCreateGroup;

    public GroupsFragment() {
        super(R.layout.fragment_groups);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupsAdapter = new GroupsAdapter(getContextOrApp());

        if (handler == null) {
            handler = new Handler();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, parent, savedInstanceState);

        // Binding has to come first, because setupEmptyView and setupListView both use the bound
        // views.
        unbinder = ButterKnife.bind(this, root);
        setupEmptyView(root);
        setupListView();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Goes through the setListAdapter override, which applies the grey divider style for this
        // adapter.
        setListAdapter(groupsAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code clears a pending scroll. The returned remote id makes that row
        // fade in the next time it is bound.
        pendingScroll = (resultCode == Activity.RESULT_OK);
        if (pendingScroll && data != null && groupsAdapter != null) {
            groupsAdapter.conversationsAdapter.highlightId = data.getLongExtra("conversationRemoteId", 0);
        }
    }

    @Override
    protected boolean hasItems() {
        return hasGroups;
    }

    @Override
    protected ListAdapter createSearchAdapter() {
        return groupsAdapter;
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);

        // Any other adapter the base class installs gets no dividers, the selector saved in
        // setupListView, and a white background.
        if (adapter == groupsAdapter) {
            _listView.setDividerHeight(dividerHeight);
            _listView.setSelector(android.R.color.transparent);
            _listView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.prividor_messageGray));
        } else {
            _listView.setDividerHeight(0);
            _listView.setSelector(defaultSelector);
            _listView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing a null cursor empties the row order, and CursorAdapter.changeCursor closes the
        // previous cursor.
        groupsAdapter.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the bound views to null; a second unbind would throw.
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing is one of the two points where a drag order is written out.
        saveListPosition();
    }

    @Override
    public View loadPermissions() {
        return _nueView;
    }

    /**
     * The directory view is tracked only if it stays shown for 700ms; onDiscoverHidden cancels the
     * pending call. A load delivered while the tab was off screen left the empty state hidden, so
     * it is refreshed here.
     */
    @Override
    public void onDiscoverShown() {
        super.onDiscoverShown();
        refreshDiscoverView();
        handler.postDelayed(pendingRunnable = new Runnable() {
            @Override
            public void run() {
                AnalyticsEvents.trackGroupsDirectoryView();
            }
        }, 700);
    }

    @Override
    public void onDiscoverHidden() {
        // Hiding the tab also writes out an unsaved order before the tracking call is cancelled.
        saveListPosition();
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lays out the empty-state icon again for the new orientation.
        adjustForOrientation(_nueIcon);
    }

    // subscribes
    public void onEventMainThread(ConversationSyncResult event) {
        // Reloads only after a successful sync, and only once the base class reports that content
        // is ready.
        if (event.isSuccess() && isContentReady()) {
            loadContent();
        }
    }

    // subscribes
    public void onEventMainThread(RefreshResult event) {
        if (event.isSuccess() && isContentReady()) {
            loadContent();
        }
    }

    @OnClick(R.id.groups_nue_button)
    void onNewGroupButtonClicked() {
        createGroup();
    }

    @Override
    public void loadContent() {
        // A load is dropped, not queued, while dragging or while an order is unsaved; the next
        // event or call must start it again.
        if (!orderChanged && !hoverActive) {
            // Hands loadCallback to the app dispatcher with no input. process builds a GroupsData
            // from the store, and deliver applies it.
            getApp().getDispatcher().execute(loadCallback, null);
        }
    }

    public static Fragment newInstance() {
        Fragment fragment = new GroupsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the selection screen when a group can be added. Otherwise it shows one of two toasts,
     * chosen by noGroupsAvailable.
     */
    public void getContactStore() {
        if (canCreateGroup) {
            openGroupSelection();
        } else if (noGroupsAvailable) {
            Toaster.showShortToast(getActivity(), getActivity().getString(R.string.groups_tab_no_groups_available));
        } else {
            Toaster.showShortToast(getActivity(), getActivity().getString(R.string.groups_tab_all_groups_pinned));
        }
    }

    private void openGroupSelection() {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        final Intent intent = new Intent(activity, GroupSelectionActivity.class);
        // Request code 0. onActivityResult ignores the request code and reacts only to the result
        // code.
        startActivityForResult(intent, 0);
        ActivityTransitions.slideRightToLeft(activity);
    }

    /**
     * Called after a removal animation has dropped a row. An empty list turns on the empty view,
     * and fewer than two rows hides the footer, the same rule updateData uses. canCreateGroup is
     * set so getContactStore opens the selection screen afterwards.
     */
    private void onListCountChanged(int count) {
        if (count == 0) {
            hasGroups = false;
            refreshDiscoverView();
        }
        if (count < 2) {
            groupsAdapter.footerAdapter.hide();
        }
        canCreateGroup = true;
    }

    TaskScheduler.DebouncedTask<Void, GroupsData> loadCallback = new TaskScheduler.DebouncedTask<Void, GroupsData>() {
        @Override
        public GroupsData process(Void input) {
            // Reads the conversation cursor, the remote ids that line up with its rows, and
            // whether the store holds any conversations at all.
            return new GroupsData(getStore().getFavoriteConversationCursor(), getStore().getFavoriteRemoteConversationIds(), getStore().getConversationCount() > 0);
        }

        @Override
        public void deliver(GroupsData data, Void input) {
            canCreateGroup = data.canCreateGroupFlag;
            noGroupsAvailable = !canCreateGroup && data.cursor.getCount() == 0;
            groupsAdapter.updateData(data);
            // With rows, the content is shown. With none, the empty view is refreshed only if the
            // tab is visible; otherwise onDiscoverShown refreshes it later.
            hasGroups = data.cursor != null && data.cursor.getCount() > 0;
            if (hasGroups) {
                setContentShown(true, true);
                hasRequestResults();
            } else {
                boolean inDiscover = getUserVisibleHint();
                if (inDiscover) {
                    refreshDiscoverView();
                }
            }
            if (pendingScroll && hasGroups) {
                pendingScroll = false;
                // The scroll is posted to the main handler 100ms later rather than run inline,
                // after the adapter has taken the new data.
                getApp().getMainHandler().postDelayed(scrollToEndRunnable, 100);
            }
        }
    };

    private Runnable scrollToEndRunnable = new Runnable() {
        @Override
        public void run() {
            // Scrolls to the last position of the combined list, which includes the header and
            // footer sections.
            _listView.smoothScrollToPosition(groupsAdapter.getCount() - 1);
        }
    };

    /**
     * Writes the ordered remote ids only when something changed, then clears the flag so loads can
     * run again.
     */
    private void saveListPosition() {
        if (orderChanged) {
            long[] ordered = groupsAdapter.conversationsAdapter.getOrderedIds();
            getApp().addTalkers(ordered);
            orderChanged = false;
        }
    }

    private void setupEmptyView(View parent) {
        // Stays hidden until refreshDiscoverView decides to show it.
        _nueView.setVisibility(View.GONE);
        adjustForOrientation(_nueIcon);
        DisplayUtils.setFontFromResource((TextView) parent.findViewById(R.id.groups_nue_text), 4);
    }

    private void setupListView() {
        // The divider is 5dp, rounded to whole pixels.
        dividerHeight = Math.round(DisplayUtils.dpToPx(5));
        _listView.setOnHoverCellListener(new MoveableListView.OnHoverCellListener() {
            @Override
            public Drawable onHoverCell(Drawable cell) {
                // Starting a drag cancels any pending load and blocks new ones until onItemMoved
                // clears hoverActive.
                loadCallback.cancel();
                hoverActive = true;
                return cell;
            }
        });
        _listView.setOnItemMovedListener(new MoveableListView.OnItemMovedListener() {
            @Override
            public void onItemMoved(int dragPos) {
                hoverActive = false;
            }
        });
        _listView.setDivider(ContextCompat.getDrawable(getApp().getContext(), R.color.prividor_messageGray));
        // The 80dp bottom padding, with clipping turned off, lets rows scroll through the padded
        // area instead of being cut off at it.
        _listView.setPadding(0, (int) DisplayUtils.dpToPx(7), 0, (int) DisplayUtils.dpToPx(80));
        _listView.setClipToPadding(false);
        _listView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.prividor_messageGray));
        // Captured here, in onCreateView, before onViewCreated installs the transparent selector;
        // setListAdapter restores it for other adapters.
        defaultSelector = _listView.getSelector();
        _listView.setPassUpAndCancelEventsToChildren(true);
        _listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself, so only the first layout's width is recorded.
                _listView.removeOnLayoutChangeListener(this);
                listWidth = right - left;
            }
        });
    }

    /**
     * Does nothing if the id is not in the current order. Otherwise it saves the order without
     * that id and starts the row's removal. For example, ordered ids [7,3,9] with id 3 are saved
     * as [7,9], and the row disappears when its animation ends.
     */
    private void markRead(ConversationInfo conversation) {
        long[] order = groupsAdapter.conversationsAdapter.getOrderedIds();
        long id = conversation.getRemoteId();
        if (!ArrayUtils.contains(order, id)) {
            return;
        }

        long[] updated = PrimitiveUtils.removeLong(order, id);
        getApp().addTalkers(updated);
        groupsAdapter.conversationsAdapter.markRemoved(id);
    }

    /**
     * Brings the row up by adjacent swaps, then scrolls to the top, where the moved row fades in.
     */
    private void pinToTop(int position) {
        groupsAdapter.conversationsAdapter.moveToTop(position);
        _listView.smoothScrollToPosition(0);
    }

    // True for the row currently being dragged.
    private boolean archive(ConversationInfo conversationInfo) {
        return (conversationInfo.getLocalId() == _listView.getMobileItemId());
    }

    /**
     * Joins the three section adapters into one list. Positions in the combined list are mapped to
     * a section and a local position through CompositeAdapter.
     */
    public class GroupsAdapter extends CompositeAdapter implements MoveableListView.Moveable {

        private final TextAdapter headerAdapter;
        private final ConversationsAdapter conversationsAdapter;
        private final TextAdapter footerAdapter;

        public GroupsAdapter(Context context) {
            headerAdapter = new TextAdapter(context, R.layout.listview_header_padding_groups, 0);
            conversationsAdapter = new ConversationsAdapter(context);
            footerAdapter = new TextAdapter(context, R.layout.list_item_groups_footer, 0);
            footerAdapter.setTextColor(4);
            setAdapters(headerAdapter, conversationsAdapter, footerAdapter);
        }

        public void updateData(GroupsData data) {
            conversationsAdapter.updateCursor(data.cursor, data.orderedIds);
            // The footer is shown only when there are two or more rows.
            if (data.cursor == null || data.cursor.getCount() < 2) {
                footerAdapter.hide();
            } else {
                footerAdapter.show();
            }
        }

        public void clear() {
            conversationsAdapter.updateCursor(null, null);
        }

        @Override
        public void onItemMoved(int oldPosition, int newPosition) {
            // The cast holds because canMoveItem allows a move only when both positions are in the
            // conversations section. The positions passed on are local to that section.
            MoveableListView.Moveable adapter = (MoveableListView.Moveable) getAdapter(oldPosition);
            adapter.onItemMoved(getPositionInAdapter(oldPosition), getPositionInAdapter(newPosition));
        }

        @Override
        public boolean canMoveItem(int oldPosition, int newPosition) {
            return getAdapter(oldPosition) == conversationsAdapter && getAdapter(newPosition) == conversationsAdapter;
        }
    }

    /**
     * Shows cursor rows through the order array, so a drag only changes indices and never touches
     * the cursor. With order [2,0,1], cursor row 2 is drawn first. groupIds holds the remote ids
     * by cursor row, and getOrderedIds reads them through order.
     */
    protected class ConversationsAdapter extends CursorAdapter implements MoveableListView.Moveable {

        private final AlphaAnimation fadeIn;
        private final float slideDistance;
        private final Context appContext;
        private final LayoutInflater inflater;
        private final Interpolator interpolator = new AccelerateInterpolator();
        // Maps each displayed position to its cursor row.
        private int[] order = new int[0];
        /**
         * Indexed by cursor row, so it needs at least as many entries as the cursor has rows.
         */
        private long[] groupIds;
        /**
         * Remote id of the row being animated out, or 0 when no row is.
         */
        private long removedId;
        /**
         * Remote id to fade in on its next bind; it is reset to 0 after that one use.
         */
        private long highlightId;

        public ConversationsAdapter(Context context) {
            // Starts with no cursor and no automatic requery; data arrives only through
            // updateCursor.
            super(context, null, false);
            appContext = context.getApplicationContext();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(400);
            slideDistance = DisplayUtils.dpToPx(76);
        }

        @Override
        public void onItemMoved(int oldPosition, int newPosition) {
            orderChanged = true;
            // Swaps the two entries; for example, order [0,1,2] with a move from 2 to 1 becomes
            // [0,2,1]. Setting orderChanged blocks reloads until the order is saved.
            PrimitiveUtils.swapInts(order, oldPosition, newPosition);
        }

        @Override
        public boolean canMoveItem(int oldPosition, int newPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            // getItemId maps through order, so each id stays with its row as the row moves.
            return true;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Stops any animation left on a recycled view.
            view.clearAnimation();
            // Reads the cursor's current row, which getView positioned just before this call.
            ConversationInfo data = getCursor().readRow();
            ViewHolder holder = (ViewHolder) view.getTag();
            AvatarBinder.bindGroup(holder._groupIcon, data);
            holder._title.setText(data.getDisplayName());
            holder._participants.setText(data.getParticipants());
            // The row whose local id matches the list's dragged item is drawn invisible.
            view.setVisibility(archive(data) ? View.INVISIBLE : View.VISIBLE);

            // A pending removal takes priority over a highlight on the same row.
            if (data.getRemoteId() == removedId) {
                animateRemoval(view);
            } else if (data.getRemoteId() == highlightId) {
                highlightId = 0;
                view.startAnimation(fadeIn);
            }
        }

        @Override
        public int getCount() {
            // The count comes from order, so a removed row disappears as soon as completeRemoval
            // shrinks order, even though the cursor still holds it.
            return order.length;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end of order fall back to the raw cursor position.
            if (position < order.length) {
                return super.getItem(order[position]);
            } else {
                return super.getItem(position);
            }
        }

        @Override
        public long getItemId(int position) {
            if (position < order.length) {
                return super.getItemId(order[position]);
            } else {
                return super.getItemId(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ConversationTable.ConversationCursor cursor = getCursor();
            // With a null cursor, order is empty and getCount is 0.
            Preconditions.checkNotNull(cursor, "this should only be called when the cursor is valid");

            final int cursorPosition = order[position];
            if (!cursor.moveToPosition(cursorPosition)) {
                throw new IllegalStateException("couldn't move cursor to position " + cursorPosition);
            }

            final View view;
            // A recycled view without a ViewHolder tag is inflated again.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                view = newView(appContext, cursor, parent);
            } else {
                view = convertView;
            }

            bindView(view, appContext, cursor);
            // Must run after bindView, while the cursor still sits on this row, because it reads
            // the current row.
            bindOverflowButton(view, position);
            return view;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.list_item_groups_tab, parent, false);
            view.setTag(new ViewHolder(view));
            return view;
        }

        public void updateCursor(Cursor cursor, long[] groupIds) {
            // changeCursor closes the previous cursor.
            super.changeCursor(cursor);

            if (cursor != null) {
                // Every new cursor resets order to cursor order, which throws away any drag; this
                // is why loadContent skips loads while orderChanged is set.
                this.order = new int[cursor.getCount()];
                for (int i = 0; i < order.length; i++) {
                    order[i] = i;
                }
                this.groupIds = groupIds;
            } else {
                this.order = new int[0];
                this.groupIds = new long[0];
            }
        }

        @Override
        public ConversationTable.ConversationCursor getCursor() {
            return (ConversationTable.ConversationCursor) super.getCursor();
        }

        protected void completeRemoval() {
            // Finds the removed id's displayed position and drops that entry. For example, order
            // [0,2,1] with groupIds [7,3,9] gives ids [7,9,3]; removing 3 finds position 2 and
            // leaves order [0,2].
            int pos = PrimitiveUtils.indexOfLong(getOrderedIds(), removedId);
            order = PrimitiveUtils.removeIntAt(order, pos);
            removedId = 0;
            // Reports the count after the entry has been dropped.
            onListCountChanged(getCount());
            notifyDataSetChanged();
        }

        private void animateRemoval(View view) {
            AnimationSet removalAnimation = new AnimationSet(true);
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            // Over 400ms, with acceleration, the row shrinks to nothing and fades while sliding
            // right by half the list width and down by half of 76dp.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, listWidth / 2.0f, 0, slideDistance / 2.0f);
            removalAnimation.addAnimation(scaleAnimation);
            removalAnimation.addAnimation(alphaAnimation);
            removalAnimation.addAnimation(translateAnimation);
            removalAnimation.setInterpolator(interpolator);
            removalAnimation.setDuration(400);
            removalAnimation.setAnimationListener(new Animations.EmptyAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The row leaves the order only when the animation ends.
                    completeRemoval();
                }
            });
            view.startAnimation(removalAnimation);
        }

        private void bindOverflowButton(View view, final int position) {
            // Keeps the row read at bind time and the position getView received, so the click acts
            // on them even if the cursor moves on.
            final ConversationInfo conversation = getCursor().readRow();
            ViewHolder holder = (ViewHolder) view.getTag();
            holder._overflowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    applyMuteOption(conversation, position);
                }
            });
        }

        public long[] getOrderedIds() {
            final long[] ordered = new long[order.length];
            for (int i = 0; i < order.length; i++) {
                ordered[i] = groupIds[order[i]];
            }
            return ordered;
        }

        /**
         * The highlight id is read before any swap. For example, order [0,1,2] at position 2 swaps
         * to [0,2,1] and then [2,0,1]. Each swap sets orderChanged.
         */
        public void moveToTop(int position) {
            highlightId = groupIds[order[position]];
            while (position > 0) {
                onItemMoved(position, position - 1);
                position--;
            }
            notifyDataSetChanged();
        }

        public void markRemoved(long conversationId) {
            // Setting orderChanged keeps reloads off until the shortened order is saved; the
            // animation itself starts when the row is next bound.
            orderChanged = true;
            removedId = conversationId;
            notifyDataSetChanged();
        }

        /**
         * Stored as each row view's tag and filled by
         * GroupsFragment$ConversationsAdapter$ViewHolder_ViewBinding.
         */
        protected class ViewHolder {

            @BindView(R.id.group_icon) ImageView _groupIcon;
            @BindView(R.id.conversation_title) TextView _title;
            @BindView(R.id.conversation_participants) TextView _participants;
            @BindView(R.id.groups_overflow_btn) ImageView _overflowBtn;

            public ViewHolder(View view) {
                ButterKnife.bind(this, view);
                DisplayUtils.setFontFromResource(_title, 4);
                DisplayUtils.setFontFromResource(_participants, 4);
            }
        }
    }

    @Override
    protected int getMenuGroupId() {
        return 2;
    }

    @Override
    public void onItemSelected(DialogFragment dialog, int index) {
        // The index follows the menu order built in applyMuteOption; index 1 exists only for rows
        // below the top.
        if (index == 0) {
            markRead(pinOptionsGroup);
        } else if (index == 1) {
            pinToTop(pinOptionsPosition);
        }
    }

    /**
     * Remembers the row for onItemSelected. The top row gets only the first option, because moving
     * it to the top would do nothing.
     */
    protected void applyMuteOption(ConversationInfo conversation, int position) {
        pinOptionsGroup = conversation;
        pinOptionsPosition = position;
        String[] menuOptions;
        if (position == 0) {
            menuOptions = new String[1];
            menuOptions[0] = getString(R.string.groups_tab_pin_options_unpin);
        } else {
            menuOptions = new String[2];
            menuOptions[0] = getString(R.string.groups_tab_pin_options_unpin);
            menuOptions[1] = getString(R.string.groups_tab_pin_options_pin_to_top);
        }
        MessageDialogFragment.AlertDialogBuilder builder = new MessageDialogFragment.AlertDialogBuilder(getActivity());
        builder.setTitle(conversation.getDisplayName());
        builder.setItems(menuOptions);
        builder.setCanceledOnTouchOutside(true);
        MessageDialogFragment dialogFragment = builder.create();
        // Shown through the child fragment manager; the user's choice arrives in onItemSelected.
        dialogFragment.show(getChildFragmentManager(), "PinOptionsDialog");
    }

    /**
     * The cursor, the remote ids that line up with its rows, and the create flag, passed from
     * process to deliver in one object.
     */
    static class GroupsData extends TaskScheduler.CursorGroup {
        private final ConversationTable.ConversationCursor cursor;
        private final long[] orderedIds;
        private final boolean canCreateGroupFlag;

        public GroupsData(ConversationTable.ConversationCursor conversationCursor, long[] ordered, boolean canCreateGroup) {
            super(conversationCursor);
            this.cursor = conversationCursor;
            this.orderedIds = ordered;
            this.canCreateGroupFlag = canCreateGroup;
        }
    }

    @Override
    protected int hasFavoriteResults() {
        return 2;
    }
}
