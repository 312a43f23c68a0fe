package com.prividor.android.inbox.slidingtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.prividor.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrollable row of five fixed icon tabs linked to a ViewPager. Tab child index equals page
 * index, and the order in addTabs sets both.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private TextView recentTabUnreadCountView;
    private TextView broadcastTabUnreadCountView;
    private final SlidingTabStrip tabStrip;
    private int scrollOffset;
    private boolean distributeEvenly;

    private List<androidx.viewpager.widget.ViewPager.OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    private OnTabReselectedListener tabReselectedListener;
    private androidx.viewpager.widget.ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new SparseArray<>();

        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        // 24dp in pixels; at density 2.0 this is 48px. scrollToTab keeps this gap left of a
        // selected tab that is not the first.
        this.scrollOffset = (int) (24 * getResources().getDisplayMetrics().density);

        this.tabStrip = new SlidingTabStrip(context);

        // now add the tab strip
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Index 3 holds only because setupPeopleTab is the fourth call in addTabs. Reordering those
     * calls changes what this returns.
     */
    public View getPeopleTab() {
        return tabStrip.getChildAt(3);
    }

    public TextView getRecentTabUnreadCount() {
        return recentTabUnreadCountView;
    }

    /**
     * Index 4 matches setupSettingsTab being the fifth call in addTabs.
     */
    public View getSettingsTab() {
        return tabStrip.getChildAt(4);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-aligns the scroll to the current page, since the tab positions are only known once
        // laid out.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Only works after setViewPager has built the tabs, because the badge view is found in
     * setupBulletinFeedTab. Zero or negative hides the badge; anything above 9 shows the nine-plus
     * string.
     */
    public void setBroadcastTabUnreadCount(int unreadCount) {
        broadcastTabUnreadCountView.setVisibility(unreadCount > 0 ? VISIBLE : GONE);
        broadcastTabUnreadCountView.setText(unreadCount > 9
                ? getContext().getString(R.string.recent_tab_badge_count_nine_plus)
                : Integer.toString(unreadCount));
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Adds to the list rather than replacing, so each call adds one more listener, duplicates
     * included. All of them get every pager callback after the strip is updated.
     */
    public void setOnPageChangeListener(androidx.viewpager.widget.ViewPager.OnPageChangeListener listener) {
        pageChangeListeners.add(listener);
    }

    /**
     * Needs setViewPager to have run first, since setupRecentTab finds the badge view. Counts
     * above 9 show the nine-plus string and counts of 0 or below hide it.
     */
    public void setRecentTabUnreadCount(int unreadCount) {
        recentTabUnreadCountView.setVisibility(unreadCount > 0 ? VISIBLE : GONE);
        recentTabUnreadCountView.setText(unreadCount > 9
                ? getContext().getString(R.string.recent_tab_badge_count_nine_plus)
                : Integer.toString(unreadCount));
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setTabReselectedListener(OnTabReselectedListener listener) {
        tabReselectedListener = listener;
    }

    public void setViewPager(androidx.viewpager.widget.ViewPager viewPager) {
        // Clears old tabs first so repeated calls don't stack a second set. With a null pager the
        // strip stays empty.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalPageChangeListener());
            addTabs();
        }
    }

    /**
     * The call order fixes each tab's child index, which the page-index checks, getPeopleTab and
     * getSettingsTab all depend on.
     */
    private void addTabs() {
        TabClickListener tabClickListener = new TabClickListener();

        setupRecentTab(tabClickListener);
        setupBulletinFeedTab(tabClickListener);
        setupGroupsTab(tabClickListener);
        setupPeopleTab(tabClickListener);
        setupSettingsTab(tabClickListener);
    }

    private void setupBulletinFeedTab(OnClickListener tabClickListener) {
        View tabView = createTabView();
        tabView.setOnClickListener(tabClickListener);
        setTabIconResource(tabView, R.drawable.ic_bulletin_dark_gray_24px);
        broadcastTabUnreadCountView = tabView.findViewById(R.id.tab_badge_text_view);
        applyEvenDistribution(tabView);

        tabStrip.addView(tabView);
        // Marks this tab selected only if the pager already shows page 1; later changes are
        // applied in InternalPageChangeListener.onPageSelected.
        if (1 == viewPager.getCurrentItem()) {
            tabView.setSelected(true);
        }
    }

    private void setupGroupsTab(OnClickListener tabClickListener) {
        View tabView = createTabView();
        tabView.setOnClickListener(tabClickListener);
        setTabIconResource(tabView, R.drawable.ic_group_dark_gray_24dp);
        applyEvenDistribution(tabView);

        tabStrip.addView(tabView);
        if (2 == viewPager.getCurrentItem()) {
            tabView.setSelected(true);
        }
    }

    private void setupPeopleTab(OnClickListener tabClickListener) {
        View tabView = createTabView();
        tabView.setOnClickListener(tabClickListener);
        setTabIconResource(tabView, R.drawable.ic_contacts_24px);
        applyEvenDistribution(tabView);

        tabStrip.addView(tabView);
        if (3 == viewPager.getCurrentItem()) {
            tabView.setSelected(true);
        }
    }

    private void setupRecentTab(OnClickListener tabClickListener) {
        View tabView = createTabView();
        tabView.setOnClickListener(tabClickListener);
        setTabIconResource(tabView, R.drawable.ic_conversations_24px);
        recentTabUnreadCountView = tabView.findViewById(R.id.tab_badge_text_view);
        applyEvenDistribution(tabView);

        tabStrip.addView(tabView);
        if (viewPager.getCurrentItem() == 0) {
            tabView.setSelected(true);
        }
    }

    private void setupSettingsTab(OnClickListener tabClickListener) {
        View tabView = createTabView();
        tabView.setOnClickListener(tabClickListener);
        setTabIconResource(tabView, R.drawable.ic_settings_dark_gray_24dp);
        applyEvenDistribution(tabView);

        tabStrip.addView(tabView);
        if (4 == viewPager.getCurrentItem()) {
            tabView.setSelected(true);
        }
    }

    private View createTabView() {
        // Inflating against tabStrip without attaching gives LinearLayout.LayoutParams, which the
        // cast in applyEvenDistribution relies on.
        View tabView = LayoutInflater.from(getContext())
                .inflate(R.layout.tab_indicator_icon, tabStrip, false);

        return tabView;
    }

    /**
     * Zero width plus weight 1 splits the strip width equally among the tabs. It must run before
     * the tab is added to tabStrip. Turning distributeEvenly on afterwards has no effect until
     * setViewPager rebuilds the tabs.
     */
    private void applyEvenDistribution(View tabView) {
        if (distributeEvenly) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            lp.width = 0;
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.weight = 1;
        }
    }

    private void setTabIconResource(View view, int resId) {
        AppCompatImageView imageView = view.findViewById(R.id.tab_badge_image_view);
        imageView.setImageResource(resId);
    }

    /**
     * An index outside the current children does nothing. With scrollOffset 48px, tab 2 at left
     * 300 and offset 0, this scrolls to 252. Tab 0 at offset 0 scrolls to its left edge with no
     * gap.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= scrollOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        /**
         * <p>Return the color of the indicator used when {@code position} is selected.</p>
         *
         * <p>This allows you to provide a different color for each tab.</p>
         *
         * @param position the position of the selected tab.
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);
    }

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    /**
     * Drives the indicator and tab scroll from pager callbacks, then passes every callback on to
     * the registered listeners.
     */
    private class InternalPageChangeListener implements androidx.viewpager.widget.ViewPager.OnPageChangeListener {

        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            // Moves the indicator part way toward the next tab, by the scroll fraction.
            tabStrip.updateSelectionState(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Turns the fraction into pixels of the current tab's width: 0.5 of a 200px tab gives
            // 100px.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;

            scrollToTab(position, extraOffset);

            for (androidx.viewpager.widget.ViewPager.OnPageChangeListener listener : pageChangeListeners) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (scrollState == androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE) {
                // Only while idle; during a drag or settle the scroll callback already moves the
                // indicator and would fight this jump.
                tabStrip.updateSelectionState(position, 0f);
                scrollToTab(position, 0);
            }

            // Exactly one tab is marked selected. A position outside the children leaves them all
            // unselected.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                boolean selected = (position == i);
                tabStrip.getChildAt(i).setSelected(selected);
            }

            for (androidx.viewpager.widget.ViewPager.OnPageChangeListener listener : pageChangeListeners) {
                listener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell whether the strip is idle.
            scrollState = state;

            for (androidx.viewpager.widget.ViewPager.OnPageChangeListener listener : pageChangeListeners) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Read before setCurrentItem so a tap on the tab already showing can be detected.
            // tabReselectedListener must be set before such a tap.
            int currentItem = viewPager.getCurrentItem();
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    if (currentItem == i) {
                        tabReselectedListener.onTabReselected(i);
                    }
                    return;
                }
            }
        }
    }
}
