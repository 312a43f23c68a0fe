/*
 * Runs the main tabbed screen: a five-page pager with sliding tabs, a floating action menu for
 * calls, video, hotline and bulletins, and a banner area above the Recent tab that shows a
 * next-meeting card, a calendar-permission prompt or a two-stage rate prompt, plus a mode banner
 * for do-not-disturb or voice-assist end times. onCreate binds the views and builds the pager,
 * banner gestures, FAB and meeting loader, and onResume registers for bus events and starts async
 * loads of membership, do-not-disturb and voice-assist times. refreshBanners picks a banner from
 * the invite banner status number kept in account data, and the slide, visibility and animation
 * helpers move the banner container and FAB together by getBannerOffset. isAnimating and
 * runningAnimators hold refreshes back while a slide runs, and two handlers hold the
 * minute-aligned meeting refresh and the mode-banner expiry. List scroll listeners feed
 * handleScrollDelta, which slides the toolbar header up or back through setBannerState.
 */
package com.prividor.android.inbox;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.bulletins.BulletinFeedFragment;
import com.prividor.android.bulletins.UnviewedCountEvent;
import com.prividor.android.bulletins.composer.BulletinComposerActivity;
import com.prividor.android.calling.UniversalDialerActivity;
import com.prividor.android.compose.ComposeActivity;
import com.prividor.android.compose.HotlineActivity;
import com.prividor.android.compose.RecipientInfo;
import com.prividor.android.groups.GroupsFragment;
import com.prividor.android.inbox.floatingactionbutton.PrividorFloatingActionsMenu;
import com.prividor.android.inbox.floatingactionbutton.FloatingActionButton;
import com.prividor.android.inbox.slidingtabs.SlidingTabLayout;
import com.prividor.android.meetings.CalendarEvent;
import com.prividor.android.meetings.CalendarMeetingsLoader;
import com.prividor.android.meetings.MeetingsFragment;
import com.prividor.android.meetings.NextMeetingNueModalActivity;
import com.prividor.android.people.PeopleFragment;
import com.prividor.android.people.PeopleListHelper;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.profile.donotdisturb.DndPreferences;
import com.prividor.android.profile.donotdisturb.DndTextFormatter;
import com.prividor.android.profile.donotdisturb.DndTimeEvent;
import com.prividor.android.voice.DateTimeHolder;
import com.prividor.android.voice.VoiceAssistPrefs;
import com.prividor.android.voice.VoiceAssistService;
import com.prividor.android.voice.VoiceAssistStrings;

import app.core.AccountManager;
import app.core.AppLogger;
import app.cache.query.ConversationStore;
import app.core.util.Lists;
import app.core.util.StringUtils;
import app.errors.ConversationSyncResult;
import app.errors.RefreshResult;
import app.media.failure.SalesforceAccountResult;
import app.storage.CalendarChangedEvent;
import app.membership.MembershipInfo;
import app.membership.MembershipRepository;
import app.registry.RequestManager;
import app.rx.SingleResultSubscriber;
import app.util.ActivityTransitions;
import app.util.Animations;
import app.util.CustomTypefaceSpan;
import app.util.DisplayUtils;
import app.common.core.util.ServiceUtils;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.ViewCompat;

import org.joda.time.DateTime;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Reports the pending profile badge through ItemEditable.isEditable, so the tab indicator can show
 * it until the Settings tab is first opened.
 */
public class InboxActivity
    extends ToolbarActivity
    implements ItemEditable
{
    // Tab types
    private static final int RECENT_TAB = 0;
    /**
     * These values double as pager positions: getTabType maps positions 1 to 4 to the same numbers
     * and every other position, including 0, to RECENT_TAB, and trackTabScreen and getTabTitleRes
     * switch on them.
     */
    private static final int BULLETINS_TAB = 1;
    private static final int GROUPS_TAB = 2;
    private static final int PEOPLE_TAB = 3;
    private static final int SETTINGS_TAB = 4;

    // Banner types
    private static final int NEXT_MEETING_BANNER_NUE_ACCEPT = 1;
    /**
     * Banner types passed to slideBanners, setBannerVisibility and canShowBanner; 1 is the
     * calendar-permission prompt. setBannerVisibility has no case for RECENT_BANNER_GONE, so
     * asking for it leaves the child views' visibility as it was and only the translation changes.
     */
    private static final int RECENT_BANNER_RATE = 2;
    private static final int RECENT_BANNER_NEXT_MEETING = 3;
    private static final int RECENT_BANNER_GONE = 4;

    /**
     * Request and result code share the value 311; onActivityResult needs both to match before it
     * switches to the Settings tab, so the modal must finish with that same number as its result.
     */
    private static final int NEXT_MEETING_NUE_MODAL_REQUEST = 311;
    private static final int NEXT_MEETING_NUE_MODAL_RESULT = 311;

    /**
     * ButterKnife fills every bound field in onCreate after setContentView; if onCreate returns
     * early for a login redirect they all stay null. This container is hidden by hideBanners and,
     * when the FAB menu opens, snapped back to y 0.
     */
    @BindView(R.id.banner_and_fab)
    View _bannerAndFab;
    @BindView(R.id.bulletin_fab)
    FloatingActionButton _bulletinFab;
    @BindView(R.id.inbox_fab_background_tint)
    View _fabBackgroundTint;
    @BindView(R.id.fab_menu_group)
    FrameLayout _fabMenuGroup;
    @BindView(R.id.inbox_root_view)
    View _inboxRootView;
    /**
     * Read with null checks in ensureToolbar, refreshBanners and onPrepareOptionsMenu, because
     * those can run before binding.
     */
    @BindView(R.id.pagingFragmentContainer)
    InboxViewPager _inboxViewPager;
    @BindView(R.id.mode_coach_banner)
    LinearLayout _modeCoachBanner;
    @BindView(R.id.mode_coach_banner_body)
    TextView _modeCoachBannerBody;
    @BindView(R.id.mode_coach_banner_title)
    TextView _modeCoachBannerTitle;
    @BindView(R.id.mode_notification_banner)
    LinearLayout _modeNotificationBanner;
    @BindView(R.id.mode_notification_banner_icon)
    AppCompatImageView _modeNotificationBannerIcon;
    @BindView(R.id.mode_notification_banner_text)
    TextView _modeNotificationBannerText;
    @BindView(R.id.recent_next_meeting_banner_nue_subtitle)
    TextView _nextMeetingSnackbarNueSubtitle;
    @BindView(R.id.recent_next_meeting_banner_nue_time)
    TextView _nextMeetingSnackbarNueTime;
    @BindView(R.id.recent_next_meeting_banner_nue_title)
    TextView _nextMeetingSnackbarNueTitle;
    @BindView(R.id.recent_next_meeting_banner_subtitle)
    TextView _nextMeetingSnackbarSubtitle;
    @BindView(R.id.recent_next_meeting_banner_time)
    TextView _nextMeetingSnackbarTime;
    @BindView(R.id.recent_next_meeting_banner_title)
    TextView _nextMeetingSnackbarTitle;
    @BindView(R.id.rate_our_app_banner_close_button)
    View _rateOurAppSnackbarClose;
    @BindView(R.id.rate_our_app_banner_button_negative)
    TextView _rateOurAppSnackbarNegative;
    @BindView(R.id.rate_our_app_banner_button_positive)
    TextView _rateOurAppSnackbarPositive;
    @BindView(R.id.rate_our_app_banner_title)
    TextView _rateOurAppSnackbarTitle;
    @BindView(R.id.recent_fragment_fab)
    PrividorFloatingActionsMenu _recentFragmentFab;
    @BindView(R.id.recent_next_meeting_banner)
    View _recentNextMeetingSnackbar;
    @BindView(R.id.recent_next_meeting_banner_nue)
    View _recentNextMeetingSnackbarNue;
    @BindView(R.id.recent_next_meeting_banner_permissions_nue)
    View _recentNextMeetingSnackbarNuePermisions;
    @BindView(R.id.recent_rate_our_app_banner)
    View _recentRateOurAppSnackbar;
    /**
     * The banner container. Its translationY below zero is the test used all through this class
     * for "a banner is up"; slideBanners sets it to minus getBannerOffset and back to 0.
     */
    @BindView(R.id.recent_banner_container)
    FrameLayout _recentSnackbar;
    @BindView(R.id.sliding_tabs)
    SlidingTabLayout _slidingTabLayout;
    @BindView(R.id.header)
    View _toolBarHeaderView;

    /**
     * Holds only the minute-aligned meeting-banner refresh; every removeCallbacksAndMessages(null)
     * on it drops that pending refresh. Created in onCreate, so the null checks cover a redirected
     * onCreate.
     */
    private Handler callbackHandler;

    /**
     * Built in initMeetings from the account email; getUpcomingMeetings supplies the list
     * updateNextMeetingBanner chooses from.
     */
    protected CalendarMeetingsLoader meetingsProvider;

    /**
     * Account data that drives the banners: the invite banner status number refreshBanners
     * switches on, the stored next-meeting id, the dismissed and NUE-viewed flags, and the
     * conversation counts.
     */
    private ConversationStore appSettings;
    /**
     * Wraps meetingsProvider; refreshed in onResume, reloaded on calendar-change events and handed
     * to tabs through getInboxDataLoader.
     */
    private InboxDataLoader nextMeetingNotifier;
    /**
     * Holds only the scheduled expiry of the mode notification banner, so posting a new expiry can
     * drop the old one.
     */
    private Handler notificationHandler;

    /**
     * Banner AnimatorSets are added when started and removed by each end listener; leaving the
     * Recent tab cancels them and onPause clears the list.
     */
    private List<Animator> runningAnimators;

    /**
     * Created on first use by getVoiceManager.
     */
    private VoiceAssistPrefs voiceManager;

    /**
     * Whether the views in bannerViews rest at translationY 0 (VISIBLE) or are slid up by the
     * toolbar height (GONE).
     */
    public enum BannerState { VISIBLE, GONE }

    public static final String CLASS_NAME = InboxActivity.class.getName();
    /**
     * Key made from the fully qualified class name, so it cannot clash with extras of other
     * classes.
     */
    public final static String FILE_PROVIDER_STATUS_EXTRA = CLASS_NAME + ".FILE_PROVIDER_CONNECTION_STATUS_KEY";

    /**
     * End of do-not-disturb; with voiceAssistTime it decides what the mode banner shows, voice
     * assist taking priority, and both are nulled in turn as each expiry fires.
     */
    private DateTime profileTime;
    private DateTime voiceAssistTime;
    /**
     * Active membership, null until the loadPermissions callback runs; the bulletin helpers treat
     * null as "no permission" and return null ids.
     */
    private MembershipInfo permissions;
    /**
     * Set by setRecentListener; told true when a banner has slid into view and false when the
     * banner area is cleared, so the Recent list can adjust its layout.
     */
    private RecentFragment.OnLayoutToggleListener recentListener;

    // Used to track locally whether we're currently animating
    private boolean isAnimating;
    /**
     * Set in onCreate by updateProfileBadge, cleared the first time the Settings tab is selected.
     */
    private boolean showProfileBadge;

    /**
     * Measured once per global layout pass set up by setupLayoutListener; used to push the mode
     * and coach banners fully off-screen to the left when another tab is shown.
     */
    private int rootViewWidth;

    /**
     * Views slid by animateBanners; onPostCreate adds the toolbar header and addBannerView skips
     * duplicates.
     */
    private ArrayList<View> bannerViews = new ArrayList<>();

    /**
     * Set by hideBanners and cleared by showBanners; while true, setBannerState does nothing and
     * refreshBanners hides the FAB group and banner container.
     */
    private boolean bannersHidden;

    private TabPagerAdapter tabAdapter;

    /**
     * Pixel sizes read in loadDimens; scrollSensitivity both caps each scroll step and is the
     * accumulated upward distance that brings the header back.
     */
    private int scrollSensitivity = 0;

    private int autoHideMinY = 0;

    /**
     * Running sum of clamped scroll steps in one direction; handleScrollDelta restarts it when the
     * direction flips.
     */
    private int scrollAccumulator = 0;

    /**
     * Starts VISIBLE; setBannerState animates only when the requested state differs from this
     * value.
     */
    private BannerState bannerState = BannerState.VISIBLE;


    /**
     * Posts one refresh for the start of the next wall-clock minute, so the relative start time
     * shown on the meeting banner stays current.
     */
    private void scheduleBannerRefresh()
    {
        if (callbackHandler == null) return;

        // Example: at 10:15:42.300 the next minute is 10:16:00.000, a gap of 17700 ms, which is
        // added to uptimeMillis because postAtTime uses the uptime clock, not wall time.
        final long msNow = DateTime.now().getMillis();
        long nextMinute = DateTime.now().withMillisOfSecond(0).withSecondOfMinute(0).plusMinutes(1).getMillis();

        // Dropping earlier posts keeps at most one refresh pending however often this is called.
        callbackHandler.removeCallbacksAndMessages(null);
        callbackHandler.postAtTime(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // Off the Recent tab the runnable returns without rescheduling, so the minute
                    // chain stops until refreshBanners or another caller starts it again.
                    androidx.viewpager.widget.ViewPager pager = getInboxViewPager();
                    int item;
                    if (pager != null)
                    {
                        item = pager.getCurrentItem();
                        if (item != 0) return;      // we are not on the recent tab
                    }

                    // While a slide runs, the FAB menu is open, there are no conversations or the
                    // screen is landscape, it only re-arms for the next minute; otherwise
                    // updateNextMeetingBanner rebinds the banner and may schedule again itself.
                    if (isAnimating || _recentFragmentFab.isExpanded() || (appSettings.getLatestConversationCursor().getCount() == 0) ||
                            (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                    {
                        // re-schedule if nothing to show
                        scheduleBannerRefresh();
                    }
                    else
                    {
                        updateNextMeetingBanner();
                    }
                }
            },
            SystemClock.uptimeMillis() + (nextMinute - msNow));
    }


    /**
     * Needs appSettings, so onCreate calls it after reading the account data.
     */
    private void initMeetings()
    {
        meetingsProvider = new CalendarMeetingsLoader(this, appSettings.getEmailAddress());
        nextMeetingNotifier = new InboxDataLoader(meetingsProvider);
    }

    /**
     * Returns true when a calendar-permission prompt or meeting banner is shown or on its way,
     * false when none applies, so refreshBanners can fall back to other banners. Without calendar
     * access it only handles the prompt; with access it hides the banner when the feature is off
     * or no meetings are upcoming, otherwise shows the stored meeting or the first upcoming one.
     */
    private boolean updateNextMeetingBanner()
    {
        boolean isShown = true;

        PermissionHelper perms = AccountManager.getInstance().getPermissionManager();
        boolean isGranted = perms.hasReadCalendar();

        if (isGranted == false)
        {
            // A change in calendar permission state raises the status to 6 and shows nothing,
            // which sends later refreshes down the status 6 path.
            if (perms.isCalendarStateChanged(this))
            {
                appSettings.raiseInviteBannerStatusTo6();
                return false;
            }

            // The prompt appears only after more than one day since first launch and while the
            // status is below 6. Example: status 4 on day 2 shows it and, once the slide ends, the
            // status is 5.
            if (appSettings.getDaysSinceFirstLaunch() > 1 &&
                    appSettings.getInviteBannerStatus() < 6)
            {
                AppLogger.logResourceTrace(R.string.event_next_meeting_category,
                                            R.string.event_action_shown,
                                            R.string.event_recent_nextMeetingNueBanner_displayed);

                setBannerVisibility(NEXT_MEETING_BANNER_NUE_ACCEPT);
                // animateBannerOut waits one second before sliding; isAnimating was set when the
                // slide began, so this listener must clear it and remove its animator.
                animateBannerOut(
                        new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                isAnimating = false;
                                runningAnimators.remove(animation);
                                appSettings.raiseInviteBannerStatusTo5();
                                notifyRecentListener(true);
                            }
                        }
                                     );
                return true;
            }

            return false;
        } // end if !isGranted

        if (appSettings.isNextMeetingFeatureDisabled())
        {
            // No need to show banner
            hideNextMeetingBanner();
            return false;
        }

        List<CalendarEvent> meetings = meetingsProvider.getUpcomingMeetings();

        if (meetings == null || meetings.isEmpty())
        {
            // no upcoming meetings
            hideNextMeetingBanner();
            return false;
        }

        // Fetch the next meeting ID.
        // There *may* be a meeting in the list of upcoming meetings
        // that should be shown upon opening Recent tab.
        long nextMeetingId = appSettings.getNextMeetingId();
        boolean isNextMeetingDismissed = appSettings.isNextMeetingDismissed();

        CalendarEvent nextMeeting = findMeetingById(meetings, nextMeetingId);
        // Captured before any visibility change, so it reflects what was on screen when this call
        // started.
        boolean isBannerShown = (_recentSnackbar.getTranslationY() < 0);

        if (nextMeeting != null)
        {
            // Found a next meeting to show

            if (isNextMeetingDismissed)
            {
                return false;
            }

            // If the banner area is up but showing some other child, treat it as not shown, so the
            // listener still hears true once the meeting banner takes over.
            if (isBannerShown)
            {
                final View banner = appSettings.isNextMeetingNueViewed() ? _recentNextMeetingSnackbar : _recentNextMeetingSnackbarNue;
                isBannerShown = (banner.getVisibility() == View.VISIBLE);
            }

            // slideBanners returns early when this meeting banner is already up, so a refresh only
            // rebinds the text; otherwise it snaps the area into place without an animation.
            bindNextMeetingBanner(nextMeeting);

            slideBanners(RECENT_BANNER_NEXT_MEETING);
            scheduleBannerRefresh();
            if (!isBannerShown)
            {
                notifyRecentListener(true);
            }
            return true;
        } // end if nextMeeting

        // No upcoming meeting matches the stored id, so the first entry of the loader's list is
        // used.
        final CalendarEvent firstMeeting = meetings.get(0);

        // Three cases: a meeting banner already up is rebound in place; another banner up is first
        // run through the dismissal slide and then replaced; nothing up slides the new banner in
        // after a delay.
        if (isBannerShown && (_recentNextMeetingSnackbar.getVisibility() == View.VISIBLE ||
            _recentNextMeetingSnackbarNue.getVisibility() == View.VISIBLE))
        {
            // Simply update the banner so that the animation is not run
            bindNextMeetingBanner(firstMeeting);
            slideBanners(RECENT_BANNER_NEXT_MEETING);
            scheduleBannerRefresh();
        }
        else if (isBannerShown)
        {
            runBannerAnimation(
                    new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            runningAnimators.remove(animation);
                            notifyRecentListener(false);
                            showNextMeetingBanner(firstMeeting);
                        }
                    });
        }
        else
        {
            showNextMeetingBanner(firstMeeting);
        }
        // Still true here; every path below the permission check that shows nothing returned false
        // earlier.
        return isShown;
    }

    /**
     * Shows the voice-assist coach banner and hides it after 10 seconds; hideCoachBanner returns
     * early once it is GONE, so a tap before the timeout makes the delayed call do nothing.
     */
    private void showCoachBanner()
    {
        _modeCoachBanner.setVisibility(View.VISIBLE);
        _modeCoachBannerTitle.setText(R.string.voice_assist_coach_banner_title);
        _modeCoachBannerBody.setText(R.string.voice_assist_coach_banner_body);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hideCoachBanner();
            }
        }, 10000);
    }

    /**
     * Asks the account's call router to resume a pending call on every resume of a verified
     * account.
     */
    private void checkPendingPrompts()
    {
        AccountManager mgr = AccountManager.getInstance();

        mgr.getCallRouter().resumePendingCall(this, null);
    }

    /**
     * Voice assist wins over do-not-disturb. The last argument is the time left until that mode
     * ends; example: voice assist ending 90 s from now schedules the expiry in 90000 ms, and an
     * end time already past gives a negative delay, which Handler treats as zero.
     */
    private void refreshNotificationBanner()
    {
        if (voiceAssistTime != null)
        {
            showNotificationBanner(
                    VoiceAssistStrings.turnedOnText(this, voiceAssistTime),
                    R.drawable.ic_keyboard_voice_white_16px,
                    voiceAssistTime.getMillis() - DateTime.now().getMillis());
        }
        else if (profileTime != null)
        {
            showNotificationBanner(
                    DndTextFormatter.getUntilText(this, profileTime),
                    R.drawable.ic_notification_outline_off_white,
                    profileTime.getMillis() - DateTime.now().getMillis());

        }
        else
        {
            _modeNotificationBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the preferences object once and reuses it for the coach-banner and voice-assist
     * reads.
     */
    private VoiceAssistPrefs getVoiceManager()
    {
        if (voiceManager == null)
        {
            voiceManager = new VoiceAssistPrefs();
        }

        return voiceManager;
    }

    /**
     * Resets the rate banner to its first stage, makes it the visible child and slides it in after
     * one second; the end listener raises the status to 8, so later refreshes take the status 8
     * path.
     */
    private void showInviteBanner()
    {
        AppLogger.logResourceTrace(R.string.event_invite_category,
                                    R.string.event_action_shown,
                                    R.string.event_recent_findCoworkersBanner_displayed);

        showRateOurAppBanner();
        setBannerVisibility(RECENT_BANNER_RATE);
        animateBannerOut(
                new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        isAnimating = false;
                        runningAnimators.remove(animation);
                        appSettings.raiseInviteBannerStatusTo8();
                        notifyRecentListener(true);
                    }
                });
    }

    /**
     * Runs the dismissal slide for the calendar-permission prompt; once it ends the status is
     * raised to 6, so the prompt is not offered again on the status 6 path.
     */
    private void dismissBanner()
    {
        runBannerAnimation(
                new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        resetBannerState();
                        runningAnimators.remove(animation);
                        appSettings.raiseInviteBannerStatusTo6();
                    }
                });
    }


    /**
     * False until the membership has loaded, then true only if it grants the "bulletin" / "create"
     * pair.
     */
    private boolean canCreateBulletin()
    {
        return permissions != null && permissions.hasPermission("bulletin", "create");
    }

    /**
     * Only while voice assist is active: reads on an IO thread whether voice assist has been used,
     * and shows the coach banner on the main thread if not.
     */
    private void checkCoachBanner()
    {
        if (voiceAssistTime == null) return;

        getVoiceManager().observeHasBeenUsed()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new SingleResultSubscriber<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean value)
                    {
                        if (value == false)
                        {
                            showCoachBanner();
                        }
                    }
                });
    }

    /**
     * Runs in onResume; it reads whatever membership loadPermissions has set by then.
     */
    private void updateBulletinFab()
    {
        _bulletinFab.setVisibility(canCreateBulletin() ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the rate banner in its first stage: close button shown, first title, and the positive
     * button styled with the negative background. The click handlers tell the stages apart by the
     * close button's visibility and the title text.
     */
    private void showRateOurAppBanner()
    {
        _rateOurAppSnackbarClose.setVisibility(View.VISIBLE);
        _rateOurAppSnackbarTitle.setText(R.string.rate_our_app_banner_title);
        _rateOurAppSnackbarNegative.setText(R.string.rate_our_app_banner_button_negative);
        _rateOurAppSnackbarPositive.setText(R.string.rate_our_app_banner_button_positive);
        _rateOurAppSnackbarPositive.setBackgroundResource(R.drawable.button_rate_our_app_negative);
        _rateOurAppSnackbarPositive.setTextColor(
                ContextCompat.getColor(getApplicationContext(), R.color.white));
    }

    /**
     * Badge only when the account's "hasSeenProfilePhotoBadge" setting is false and the current
     * contact has a non-empty avatar URL.
     */
    private void updateProfileBadge()
    {
        // boolean value used in isEditable to determine whether the tab indicator should display a badge
        showProfileBadge = (appSettings.getSettings().getBoolean("hasSeenProfilePhotoBadge") == false &&
                            StringUtils.isNotEmpty(appSettings.getCurrentContact().getAvatarUrl()));
    }

    /**
     * Attaches swipe and tap handling to the rate banner and the calendar-permission prompt; each
     * touch listener returns true, so the gesture detector sees the whole event stream.
     */
    private void setupBannerGestures()
    {
        final GestureDetector rateGestureDetector = new GestureDetector(this,
                new SwipeTapListener()
                {
                    @Override
                    public void onSwipeUp()
                    {
                        // A swipe on the rate banner acts like its close button; taps are left for
                        // its own buttons.
                        onClickRecentRateOurAppBannerDismiss();
                    }

                    @Override
                    public void onTapAt(float x, float y)
                    {
                    }
                }
                                                                       );

        _recentRateOurAppSnackbar.setOnTouchListener(
                new View.OnTouchListener()
                {
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        rateGestureDetector.onTouchEvent(event);
                        return true;
                    }
                });

        final GestureDetector nextMeetingNueNonLollipopGestureDetector = new GestureDetector(this,
                                 new SwipeTapListener()
                                 {
                                     @Override
                                     public void onSwipeUp()
                                     {
                                         onNextMeetingNueDismissed();
                                     }

                                     @Override
                                     public void onTapAt(float x, float y)
                                     {
                                         View dismiss = findViewById(R.id.next_meeting_nue_banner_dismiss);

                                         // Taps at or beyond the dismiss view's x position dismiss
                                         // the prompt; taps to the left of it request calendar
                                         // access.
                                         if (x > dismiss.getX())
                                         {
                                             onNextMeetingNueDismissed();
                                         }
                                         else
                                         {
                                             onNextMeetingNueClicked();
                                         }
                                     }
                                 }
                                                                                              );

        _recentNextMeetingSnackbarNuePermisions.setOnTouchListener(
                new View.OnTouchListener()
                {
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        nextMeetingNueNonLollipopGestureDetector.onTouchEvent(event);
                        return true;
                    }
                });
    }

    /**
     * Builds the adapter, keeps all pages alive and wires tab changes to the banners, toolbar
     * title, menu and screen tracking.
     */
    private void setupViewPager()
    {
        tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
        _inboxViewPager.setAdapter(tabAdapter);
        // getCount() returns 5, so every tab stays attached and getTabFragment can look any of them up by
        // tag.
        _inboxViewPager.setOffscreenPageLimit(tabAdapter.getCount());
        _slidingTabLayout.setSelectedIndicatorColors(
                ContextCompat.getColor(getApplicationContext(), R.color.zinc_very_dark_gray));
        _slidingTabLayout.setDistributeEvenly(true);
        _slidingTabLayout.setViewPager(_inboxViewPager);
        _slidingTabLayout.setOnPageChangeListener(
            new androidx.viewpager.widget.ViewPager.OnPageChangeListener()
            {
                private Integer lastSelectedPage;

                // Only positions 0 (dragging between Recent and Bulletins) move the mode banners
                // with the page. Example: half a drag on a 1080 px screen gives an offset of 540
                // and a translation of -540; any other position parks them at minus the root
                // width.
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                    if (position == RECENT_TAB)
                    {
                        _modeNotificationBanner.setTranslationX(-positionOffsetPixels);
                        _modeCoachBanner.setTranslationX(-positionOffsetPixels);
                    }
                    else
                    {
                        _modeNotificationBanner.setTranslationX(-rootViewWidth);
                        _modeCoachBanner.setTranslationX(-rootViewWidth);
                    }
                }

                @Override
                public void onPageSelected(int position)
                {
                    // Park the mode banners off-screen first; onPageScrolled brings them back when
                    // Recent is the page shown.
                    _modeNotificationBanner.setTranslationX(-rootViewWidth);
                    _modeCoachBanner.setTranslationX(-rootViewWidth);

                    // Tells the tab being left and then the new tab whether discover is shown; a
                    // new tab with discover visible also brings the toolbar header back.
                    if (lastSelectedPage != null)
                    {
                        getTabFragment(lastSelectedPage).onDiscoverHidden();
                    }
                    lastSelectedPage = position;

                    InboxTabFragment tab = getTabFragment(position);
                    if (tab != null)
                    {
                        tab.onDiscoverShown();

                        if (tab.isDiscoverVisible())
                        {
                            setBannerState(BannerState.VISIBLE);
                        }
                    }

                    toolbar.setTitle(getTabTitle(position));

                    // lastSelectedPage was just set to position, so this is the type of the newly
                    // selected tab.
                    int eventId = getTabType(lastSelectedPage);

                    if (eventId == RECENT_TAB)
                    {
                        refreshBanners();

                        if (tab != null)
                        {
                            tab.loadContent();
                        }
                    }
                    else
                    {
                        // Stop any running banner animations when leaving the recent tab
                        if (runningAnimators != null)
                        {
                            // Cancelling an Animator calls its end listeners, which remove it from
                            // runningAnimators, so the loop walks a copy of the list.
                            for (Animator animator : new ArrayList<>(runningAnimators))
                            {
                                animator.cancel();
                            }
                        }

                        // First visit to Settings while the badge is pending: the seen flag is
                        // stored for the account and isEditable returns false from then on.
                        if (eventId == SETTINGS_TAB && showProfileBadge)
                        {
                            AccountManager.getInstance()
                                    .updateAccountPreferences(
                                            "hasSeenProfilePhotoBadge", true);
                            showProfileBadge = false;

                            SettingsFragment settingsFragment = getSettingsFragment();
                            if (settingsFragment != null)
                            {
                                settingsFragment.getContactStore();
                            }
                        }
                    }

                    // Makes onPrepareOptionsMenu run again so the search and group items match the
                    // new tab.
                    invalidateOptionsMenu();

                    trackTabScreen(eventId);
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            });


        _slidingTabLayout.setTabReselectedListener(
                new SlidingTabLayout.OnTabReselectedListener()
                {
                    @Override
                    public void onTabReselected(int position)
                    {
                        // Reselecting the current tab scrolls its list to the top.
                        final InboxTabFragment tabFragment = getTabFragment(position);
                        final ListView list = tabFragment.getListView();

                        if (list != null && list.getCount() > 0)
                        {
                            list.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // A long way down, the list first jumps to row 20 so
                                            // the 300 ms smooth scroll covers at most 20 rows;
                                            // posting waits until the list has laid out.
                                            if (list.getFirstVisiblePosition() > 20)
                                            {
                                                list.setSelection(20);
                                            }
                                            list.smoothScrollToPositionFromTop(0, 0, 300);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Reads the do-not-disturb end time on an IO thread and shows it on the main thread through
     * setProfileTime.
     */
    private void loadProfileDate()
    {
        DndPreferences manager = new DndPreferences();

        manager.fetchDoNotDisturbUntil()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new SingleResultSubscriber<DateTime>()
                {
                    @Override
                    public void onSuccess(DateTime value)
                    {
                        setProfileTime(value);
                    }
                });
    }

    /**
     * Replaces permissions with the active membership; no schedulers are given, so the callback
     * runs on whatever thread the repository emits on.
     */
    private void loadPermissions()
    {
        AccountManager mgr = AccountManager.getInstance();
        ConversationStore accountData = mgr.requireAccountData();

        MembershipRepository repo = new MembershipRepository(accountData.getDatabase());
        repo.getActiveMembership().subscribe(
                new Action1<MembershipInfo>()
                {
                    @Override
                    public void call(MembershipInfo membershipInfo)
                    {
                        permissions = membershipInfo;
                    }
                }
                                            );
    }

    /**
     * Reads the voice-assist end time on an IO thread and passes it to scheduleVoiceAssist on the
     * main thread.
     */
    private void loadVoiceAssistTime()
    {
        getVoiceManager().observeUntilTime()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new SingleResultSubscriber<DateTime>()
                {
                    @Override
                    public void onSuccess(DateTime value)
                    {
                        scheduleVoiceAssist(value);
                    }
                });
    }

    /**
     * While the app is in the background a fixed 80 dp is used in place of the layout height; the
     * two other height helpers use 100 dp the same way.
     */
    private int nextMeetingBannerHeight()
    {
        if (AccountManager.isAppBackground())
        {
            return (int)DisplayUtils.dpToPx(80f);
        }
        else
        {
            return _recentNextMeetingSnackbar.getLayoutParams().height;
        }
    }

    private int nextMeetingNueBannerHeight()
    {
        if (AccountManager.isAppBackground())
        {
            return (int)DisplayUtils.dpToPx(100f);
        }
        else
        {
            return _recentNextMeetingSnackbarNue.getLayoutParams().height;
        }
    }

    private int rateBannerHeight()
    {
        if (AccountManager.isAppBackground())
        {
            return (int)DisplayUtils.dpToPx(100f);
        }
        else
        {
            return _recentRateOurAppSnackbar.getLayoutParams().height;
        }
    }

    private void handleIntentExtras()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.containsKey(FILE_PROVIDER_STATUS_EXTRA))
        {
        }
    }
    
    /**
     * Marks voice assist as used, so checkCoachBanner will not show the banner again, then fades
     * it out; FadeOutListener sets it GONE when the fade ends. An animation already attached means
     * a fade is under way, so none is started.
     */
    private void hideCoachBanner()
    {
        if (_modeCoachBanner == null || _modeCoachBanner.getVisibility() == View.GONE)
        {
            return;
        }

        getVoiceManager().markHasBeenUsed();

        if (_modeCoachBanner.getAnimation() == null)
        {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            anim.setAnimationListener(new FadeOutListener(_modeCoachBanner));
            _modeCoachBanner.startAnimation(anim);
        }
    }

    /**
     * Reads the auto-hide threshold and step size from dimension resources in pixels; both stay 0
     * until onCreate calls this.
     */
    private void loadDimens()
    {
        autoHideMinY = getResources().getDimensionPixelSize(
                R.dimen.action_bar_auto_hide_min_y);

        scrollSensitivity =
                getResources()
                        .getDimensionPixelSize(
                                R.dimen.action_bar_auto_hide_sensivity);
    }

    /**
     * Hides its view when the fade ends so the view stops taking touches and space.
     */
    class FadeOutListener extends Animations.EmptyAnimationListener
    {
        private View target;

        FadeOutListener(View target)
        {
            this.target = target;
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            target.setVisibility(View.GONE);
        }
    }

    /**
     * Despite the name it reads no calendar data: true only when the status is 8 or 9 and at least
     * one conversation exists. The FAB menu uses it to decide whether to move the banners out of
     * the way.
     */
    private boolean hasUpcomingMeetings()
    {
        boolean isShowMeetingBanner = false;

        int state = appSettings.getInviteBannerStatus();
        if (state == 8 || state == 9)
        {
            isShowMeetingBanner = appSettings.getLatestConversationCursor().getCount() > 0;
        }

        return isShowMeetingBanner;
    }

    /**
     * Shared end step of the dismissal slides: clears the animating flag, snaps the banner area to
     * none and tells the listener it is gone.
     */
    private void resetBannerState()
    {
        isAnimating = false;

        slideBanners(RECENT_BANNER_GONE);
        notifyRecentListener(false);
    }

    /**
     * Organization id and name of the membership, passed to the bulletin composer and feed; null
     * until the membership loads.
     */
    private Long getBulletinId()
    {
        return permissions != null ? permissions.getOrganizationId() : null;
    }

    private String getBulletinType()
    {
        return permissions != null ? permissions.getName() : null;
    }

    /**
     * Cancels the minute refresh. When the banner area is up but showing a different banner, it is
     * left alone. A meeting banner that is up is slid away and the stored id reset to 0
     * afterwards; with nothing up the id is reset at once.
     */
    private void hideNextMeetingBanner()
    {
        if (callbackHandler != null)
        {
            callbackHandler.removeCallbacksAndMessages(null);
        }

        View banner = appSettings.isNextMeetingNueViewed()
                ? _recentNextMeetingSnackbar
                : _recentNextMeetingSnackbarNue;
        boolean bannerShown = (_recentSnackbar.getTranslationY() < 0);

        if (bannerShown && banner.getVisibility() != View.VISIBLE) return;

        if (bannerShown)
        {
            runBannerAnimation(
                    new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            resetBannerState();
                            runningAnimators.remove(animation);
                            appSettings.setNextMeetingId(0);
                        }
                    });
        }
        else
        {
            notifyRecentListener(false);
            appSettings.setNextMeetingId(0);
        }
    }

    /**
     * One-shot layout listener: it removes itself on the first pass, then records the root width
     * and refreshes the banners. onConfigurationChanged calls this again because rotation changes
     * the width.
     */
    private void setupLayoutListener()
    {
        _inboxRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Measure the root view once, then refresh the banners
                        removeLayoutListener(_inboxRootView, this);
                        // Until this first pass rootViewWidth is 0, so parking the mode banners at
                        // minus the width leaves them in place.
                        rootViewWidth = _inboxRootView.getMeasuredWidth();
                        refreshBanners();
                    }
                });
    }

    private void setupFab()
    {
        _recentFragmentFab.setOnFloatingActionsMenuUpdateListener(new FabMenuListener());

        setupLayoutListener();
    }

    /**
     * Each FAB action collapses the menu first, which hides the tint and puts the banners back
     * through FabMenuListener.onMenuCollapsed.
     */
    @OnClick(R.id.call_fab)
    public void onCallFabClickListener()
    {
        _recentFragmentFab.collapse();
        startActivity(UniversalDialerActivity.createAudioIntent(this));
        ActivityTransitions.enterFromBottom(this);
    }

    @OnClick(R.id.video_fab)
    public void onVideoFabClickListener()
    {
        _recentFragmentFab.collapse();
        startActivity(UniversalDialerActivity.createVideoIntent(this));
        ActivityTransitions.enterFromBottom(this);
    }

    @OnClick(R.id.hotline_fab)
    public void onHotlineFabClickListener()
    {
        _recentFragmentFab.collapse();
        Intent startIntent = new Intent(this, HotlineActivity.class);
        startActivity(startIntent);
        ActivityTransitions.enterFromBottom(this);
    }

    /**
     * The menu collapses even when the composer is not opened; the composer opens only while
     * resumed and with the bulletin create permission.
     */
    @OnClick(R.id.bulletin_fab)
    public void onBulletinFabClickListener()
    {
        _recentFragmentFab.collapse();

        if (isPaused() || canCreateBulletin() == false)
        {
            return;
        }

        startActivityForResult(
                BulletinComposerActivity.newIntent(this, getBulletinId(), getBulletinType()),
                0);

        ActivityTransitions.enterFromBottom(this);
    }

    @OnClick(R.id.mode_coach_banner)
    public void onModeCoachBannerClick()
    {
        hideCoachBanner();
    }

    /**
     * Sets the title for the current tab, falling back to the Recent title when the pager is not
     * bound yet.
     */
    public void ensureToolbar()
    {
        // note - this tolerates _inboxViewPager not yet being bound.
        int currentItem = 0;
        androidx.viewpager.widget.ViewPager pager = _inboxViewPager;

        if (pager != null)
        {
            currentItem = pager.getCurrentItem();
        }

        toolbar.setTitle(getTabTitle(currentItem));
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTitle);
    }

    /**
     * Like hideNextMeetingBanner but marks the meeting dismissed instead of clearing its id, so
     * updateNextMeetingBanner returns false for as long as the stored id matches an upcoming
     * meeting. Unlike hideNextMeetingBanner it slides the area away whatever banner is up.
     */
    protected void dismissNextMeeting()
    {
        if (callbackHandler != null)
        {
            callbackHandler.removeCallbacksAndMessages(null);
        }

        boolean bannerShown = (_recentSnackbar.getTranslationY() < 0);

        if (bannerShown)
        {
            runBannerAnimation(
                    new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            resetBannerState();
                            runningAnimators.remove(animation);
                            appSettings.setNextMeetingDismissed();
                        }
                    });
        }
        else
        {
            notifyRecentListener(false);
            appSettings.setNextMeetingDismissed();
        }
    }

    public View getBannerAndFabView()
    {
        return _bannerAndFab;
    }

    /**
     * Height the banner area must move by. A visible child wins, checked in the order rate,
     * meeting, first-time meeting; with none visible the status decides: 8 rate, 5 first-time
     * meeting, 9 by the NUE-viewed flag, anything else the meeting height. The permission prompt
     * has no check of its own, so its height comes from the status.
     */
    public int getBannerOffset()
    {
        if (_recentRateOurAppSnackbar.getVisibility() == View.VISIBLE)
        {
            return rateBannerHeight();
        }

        if (_recentNextMeetingSnackbar.getVisibility() == View.VISIBLE)
        {
            return nextMeetingBannerHeight();
        }

        if (_recentNextMeetingSnackbarNue.getVisibility() == View.VISIBLE)
        {
            return nextMeetingNueBannerHeight();
        }

        int status = appSettings.getInviteBannerStatus();
        if (status == 8)
        {
            return rateBannerHeight();
        }
        if (status == 5)
        {
            return nextMeetingNueBannerHeight();
        }
        else if (status == 9)
        {
            return appSettings.isNextMeetingNueViewed()
                                ? nextMeetingBannerHeight()
                                : nextMeetingNueBannerHeight();
        }

        return nextMeetingBannerHeight();
    }

    /**
     * Tab lookups cast by fixed position and return null until the pager has instantiated that
     * page and recorded its tag.
     */
    public GroupsFragment getGroupsFragment()
    {
        return (GroupsFragment)getTabFragment(GROUPS_TAB);
    }

    public InboxViewPager getInboxViewPager()
    {
        return _inboxViewPager;
    }

    public RecentFragment getRecentFragment()
    {
        return (RecentFragment)getTabFragment(RECENT_TAB);
    }

    public InboxDataLoader getInboxDataLoader()
    {
        return nextMeetingNotifier;
    }

    public SettingsFragment getSettingsFragment()
    {
        return (SettingsFragment)getTabFragment(SETTINGS_TAB);
    }

    /*
     * Hides the tint overlay over the screen
     */
    public void hideFabTint()
    {
        _fabBackgroundTint.setVisibility(View.GONE);
    }

    /**
     * True in portrait when the status is 8 or 9 and conversations exist.
     */
    public boolean isNextMeetingBannerVisible()
    {
        return hasUpcomingMeetings() &&
               (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Starts the calendar permission request, answered in onRequestPermissionsResult, and slides
     * the prompt away.
     */
    protected void onNextMeetingNueClicked()
    {
        AppLogger.logResourceTrace(R.string.event_next_meeting_category,
                                   R.string.event_action_clicked,
                                   R.string.event_recent_nextMeetingNueBanner_clicked);

        AccountManager.getInstance().getPermissionManager().requestCalendar(this);
        dismissBanner();
    }

    protected void onNextMeetingNueDismissed()
    {
        AppLogger.logResourceTrace(R.string.event_next_meeting_category,
                                   R.string.event_action_clicked,
                                   R.string.event_recent_nextMeetingNueBanner_dismissed);

        dismissBanner();
    }

    /*
     * Go to the Bulletins tab if started with a bulletin action
     */
    public void handleBulletinAction()
    {
        if (getIntent().hasExtra("action_bulletin"))
        {
            _inboxViewPager.setCurrentItem(BULLETINS_TAB);
        }
    }

    /*
     * Updates the Recent tab unread count.
     */
    public void updateUnreadCounts()
    {
        if (AccountManager.getInstance().isNotVerified())
        {
            // No point checking for updates.
            return;
        }

        int recentUnread = appSettings.countUnreadConversations() + 
                           RequestManager.getInstance().getPendingRequests().size();

        _slidingTabLayout.setRecentTabUnreadCount(recentUnread);
    }

    /*
     * Shows the tint overlay over the screen
     */
    public void showFabTint()
    {
        _fabBackgroundTint.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the banners
     */
    public void refreshBanners()
    {
        androidx.viewpager.widget.ViewPager pager = getInboxViewPager();
        int responsibleTab;

        if (pager != null)
        {
            responsibleTab = pager.getCurrentItem();
            if (responsibleTab != 0) return;      // we are not on the recent tab
        }

        // Applied before the busy check, so hiding or showing the FAB group and banner container
        // takes effect even mid-animation.
        setFabVisibility(bannersHidden ? View.INVISIBLE : View.VISIBLE);

        // Do nothing while animating
        if (isAnimating || _recentFragmentFab.isExpanded()) return;

        if (appSettings.getLatestConversationCursor().getCount() == 0)
        {
            slideBanners(RECENT_BANNER_GONE);
            return;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            slideBanners(RECENT_BANNER_GONE);
            notifyRecentListener(false);
            return;
        }

        // Only the status 8 path reads this, to tell the listener the rate banner appeared only if
        // nothing was up before.
        boolean isBannerShown = (_recentSnackbar.getTranslationY() < 0);

        int state = appSettings.getInviteBannerStatus();

        switch (state)
        {
            case 4:
            case 5:
            case 9:
            {
                updateNextMeetingBanner();
                return;
            }

            case 6:
            case 10:
            {
                if (!updateNextMeetingBanner())
                {
                    slideBanners(RECENT_BANNER_GONE);
                }

                return;
            }

            case 7:
            {
                if (updateNextMeetingBanner())
                {
                    return;
                }

                if (appSettings.getConversationCount() > 0 && appSettings.countUnreadConversations() == 0)
                {
                    // No conversations to scroll to, so show the invite banner.

                    showInviteBanner();
                }
                else
                {
                    slideBanners(RECENT_BANNER_GONE);
                }

                return;
            }

            case 8:
            {
                if (updateNextMeetingBanner())
                {
                    // A meeting took the slot, so the rate prompt is pushed back by the banner
                    // delay.
                    appSettings.scheduleBannerDelay();
                    return;
                }

                // There are no meetings scheduled to be shown, so prompt user to rate our app.

                slideBanners(RECENT_BANNER_RATE);

                if (isBannerShown == false)
                {
                    notifyRecentListener(true);
                }

                break;
            }
        } // end switch
    }

    /**
     * Slides every registered view over 300 ms with deceleration, to 0 or to minus the toolbar
     * height.
     */
    private void animateBanners(BannerState state)
    {
        for (View v : bannerViews)
        {
            // animate views to max offset or back to their default position
            if (state == BannerState.VISIBLE)
            {
                v.animate().translationY(0).setDuration(300).setInterpolator(new DecelerateInterpolator());
            }
            else
            {
                v.animate().translationY(-getToolbarHeight()).setDuration(300)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the next-meeting first-time modal returning 311 moves to Settings; every other
        // result is ignored here.
        if (requestCode == NEXT_MEETING_NUE_MODAL_REQUEST && resultCode == NEXT_MEETING_NUE_MODAL_RESULT)
        {
            androidx.viewpager.widget.ViewPager pager = _inboxViewPager;
            pager.setCurrentItem(SETTINGS_TAB);
        }
    }

    /**
     * Back first collapses an open FAB menu; only a second back leaves the screen.
     */
    @Override
    public void onBackPressed()
    {
        // minimize the FAB before going back
        if (_recentFragmentFab.isExpanded())
        {
            _recentFragmentFab.collapse();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @OnClick(R.id.inbox_fab_background_tint)
    public void onClickFabBackgroundTint()
    {
        _recentFragmentFab.collapse();
    }

    /**
     * First stage (close button shown) turns into the follow-up with the negative title; in the
     * follow-up this button slides the banner away and sets status 10.
     */
    @OnClick(R.id.rate_our_app_banner_button_negative)
    public void onClickRecentRateOurAppBannerNegative()
    {
        if (_rateOurAppSnackbarClose.getVisibility() == View.VISIBLE)
        {
            updateRateBanner(false);
        }
        else
        {
            runBannerAnimation(
                    new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            resetBannerState();
                            runningAnimators.remove(animation);
                            appSettings.setBannerStatus10();
                        }
                    });
        }
    }

    /**
     * The status is unchanged and only the banner delay is scheduled, so the status 8 path can
     * show the rate banner again later.
     */
    @OnClick(R.id.rate_our_app_banner_close_button)
    public void onClickRecentRateOurAppBannerDismiss()
    {
        // Just close it -- the rate banner may be shown again later
        runBannerAnimation(
                new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        resetBannerState();
                        runningAnimators.remove(animation);
                        appSettings.scheduleBannerDelay();
                    }
                });
    }

    @OnClick(R.id.rate_our_app_banner_button_positive)
    public void onClickRecentRateOurAppBannerPositive()
    {
        // The stage is read from the title text: the first title moves on, the positive follow-up
        // opens the store, the negative follow-up opens the contact compose screen.
        String title = _rateOurAppSnackbarTitle.getText().toString();

        if (title.equals(getString(R.string.rate_our_app_banner_title)))
        {
            updateRateBanner(true);
        }
        // If the second prompt is showing, support "Yes" action. Open Google Play Store.
        else if (title.equals(getString(R.string.rate_our_app_banner_positive_title)))
        {
            runBannerAnimation(
                    new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            resetBannerState();
                            runningAnimators.remove(animation);
                            appSettings.setBannerStatus10();

                            String appPackage = getPackageName();
                            PrividorApplication app = (PrividorApplication)AccountManager.getInstance().getContext();

                            // Internal and beta builds use a fixed package name so the store
                            // listing opened is the same as for the main build.
                            if (app.isInternalBuild() || app.isBetaBuild())
                            {
                                appPackage = "com.prividor.android";
                            }

                            // The market scheme is tried first; if no app handles it, the same
                            // listing opens as a web page.
                            try
                            {
                                startActivity(
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + appPackage)));
                            }
                            catch (ActivityNotFoundException exception)
                            {
                                startActivity(
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(
                                                        "https://play.google.com/store/apps/details?id="
                                                                + appPackage)));
                            }

                            ActivityTransitions.enterFromBottom(InboxActivity.this);
                        }
                    });
        }
        // If user declines, open the contact us compose screen
        else
        {
            runBannerAnimation(
                    new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            resetBannerState();
                            runningAnimators.remove(animation);
                            appSettings.setBannerStatus10();
                            openContactCompose(InboxActivity.this, false);
                        }
                    });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Re-measure the root view and refresh the banners
        setupLayoutListener();
    }

    /**
     * Order matters: appSettings must be read before the profile badge, meetings and banner code
     * use it, and the handlers and animator list must exist before the first layout pass calls
     * refreshBanners. A login redirect returns before setContentView, leaving every view field
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (redirectToLoginIfNeeded())
        {
            return;
        }

        setContentView(R.layout.activity_inbox);
        ButterKnife.bind(this);

        appSettings = AccountManager.getInstance().requireAccountData();

        callbackHandler = new Handler();
        notificationHandler = new Handler();
        runningAnimators = Lists.newList();

        loadDimens();

        ViewCompat.setElevation(_toolBarHeaderView, getResources().getDimension(R.dimen.toolbar_elevation));
        ViewCompat.setTranslationZ(_toolBarHeaderView, getResources().getDimension(R.dimen.toolbar_translation_z));

        updateProfileBadge();

        setupViewPager();

        setupBannerGestures();

        setupFab();

        initMeetings();

        handleBulletinAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.inbox_menu, menu);
        // The menu is inflated before the superclass adds its items; onPrepareOptionsMenu then
        // shows the right items for the current tab.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * This and the other onEventMainThread handlers run only while registered, from a verified
     * onResume until onPause.
     */
    public void onEventMainThread(ConversationSyncResult event)
    {
        updateUnreadCounts();
    }

    /**
     * Group items are routed to the Recent and Groups fragments; both lookups assume the page has
     * been instantiated. The superclass still sees every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.create_group_menu_item:
                getRecentFragment().createGroup();
                break;
            case R.id.pin_group_menu_item:
                getGroupsFragment().getContactStore();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops bus delivery and both pending handler posts. Clearing the animator list only drops the
     * references; running animations are not cancelled here.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        AccountManager.getInstance().getEventBus().unregister(this);

        if (callbackHandler != null)
        {
            callbackHandler.removeCallbacksAndMessages(null);
        }

        if (notificationHandler != null)
        {
            notificationHandler.removeCallbacksAndMessages(null);
        }

        runningAnimators.clear();
    }

    /**
     * Registering the toolbar header here lets scroll auto-hide slide it with setBannerState.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        addBannerView(_toolBarHeaderView);
    }

    /**
     * Search shows on Recent and People, the group items only on Groups; every other tab hides all
     * three.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        androidx.viewpager.widget.ViewPager pager = _inboxViewPager;

        if (pager == null)
        {
            return super.onPrepareOptionsMenu(menu);
        }

        int currentTab = pager.getCurrentItem();

        switch (currentTab)
        {
            case RECENT_TAB:
            {
                menu.findItem(R.id.inbox_search).setVisible(true);
                menu.findItem(R.id.pin_group_menu_item).setVisible(false);
                menu.findItem(R.id.create_group_menu_item).setVisible(false);
                break;
            }

            case GROUPS_TAB:
            {
                menu.findItem(R.id.inbox_search).setVisible(false);
                menu.findItem(R.id.pin_group_menu_item).setVisible(true);
                menu.findItem(R.id.create_group_menu_item).setVisible(true);
                break;
            }

            case PEOPLE_TAB:
            {
                menu.findItem(R.id.inbox_search).setVisible(true);
                menu.findItem(R.id.pin_group_menu_item).setVisible(false);
                menu.findItem(R.id.create_group_menu_item).setVisible(false);
                break;
            }

            default:
            {
                menu.findItem(R.id.inbox_search).setVisible(false);
                menu.findItem(R.id.pin_group_menu_item).setVisible(false);
                menu.findItem(R.id.create_group_menu_item).setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionHelper perms = AccountManager.getInstance().getPermissionManager();

        // Handles only a request for exactly one permission, READ_CALENDAR; granting it opens the
        // next-meeting modal for the permission flow, both outcomes are logged.
        if (permissions.length == 1 &&
                Manifest.permission.READ_CALENDAR.equals(permissions[0]))
        {
            if (perms.allGranted(grantResults))
            {
                AppLogger.logResourceMessageWithTag(R.string.event_permissions_category,
                                                    R.string.event_permission_calendar_accepted);

                startActivity(NextMeetingNueModalActivity.createAfterPermissionIntent(this));
            }
            else
            {
                AppLogger.logResourceMessageWithTag(R.string.event_permissions_category,
                                                    R.string.event_permission_calendar_declined);
            }
        }
    }

    /**
     * An unverified account returns before registering for events or loading anything.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        AccountManager mgr = AccountManager.getInstance();

        if (mgr.isNotVerified())
        {
            return;
        }

        AccountManager.getInstance().getEventBus().register(this);

        loadPermissions();

        loadProfileDate();
        loadVoiceAssistTime();
        // Refreshes the meeting loader on each resume, so data that changed while paused is picked
        // up.
        nextMeetingNotifier.refresh();

        // Animations running at pause were only dropped from the list, so the flag is reset to let
        // refreshBanners act again.
        isAnimating = false;

        trackTabScreen(getTabType(_inboxViewPager.getCurrentItem()));

        updateUnreadCounts();

        updateBulletinFab();

        ensureToolbar();

        if (_recentFragmentFab.isExpanded())
        {
            showFabTint();
        }

        checkPendingPrompts();

        handleIntentExtras();
    }

    @Override
    public boolean isEditable()
    {
        return showProfileBadge;
    }

    /**
     * Hides the banners, FAB and tabs and disables paging between tabs.
     */
    public void hideBanners()
    {
        bannersHidden = true;

        _bannerAndFab.setVisibility(View.GONE);

        _inboxViewPager.setHorizontalScrollEnabled(false);

        refreshBanners();

        if (_slidingTabLayout.getVisibility() == View.VISIBLE)
        {
            _slidingTabLayout.setVisibility(View.GONE);
        }

        _modeNotificationBanner.setVisibility(View.GONE);
    }

    private void notifyRecentListener(boolean isShown)
    {
        if (recentListener != null)
        {
            recentListener.onLayoutToggled(isShown);
        }
    }

    /**
     * Switches the rate banner to its follow-up stage: close button gone, positive or negative
     * title, new button labels and the positive-style button. The title set here is what
     * onClickRecentRateOurAppBannerPositive reads.
     */
    private void updateRateBanner(boolean isPositiveAction)
    {
        _rateOurAppSnackbarClose.setVisibility(View.GONE);
        _rateOurAppSnackbarTitle.setText(isPositiveAction ?
                R.string.rate_our_app_banner_positive_title :
                R.string.rate_our_app_banner_negative_title);
        _rateOurAppSnackbarNegative.setText(R.string.rate_our_app_banner_action_negative);
        _rateOurAppSnackbarPositive.setText(R.string.rate_our_app_banner_action_positive);
        _rateOurAppSnackbarPositive.setBackgroundResource(
                R.drawable.button_rate_our_app_positive);
        _rateOurAppSnackbarPositive.setTextColor(
                ContextCompat.getColor(getApplicationContext(), R.color.prividor_blue));
    }

    /**
     * Answers whether the requested banner is already on screen. For GONE that means nothing is
     * up; for the others the area must be up with that child visible. Example: the rate banner up
     * and a meeting banner requested gives false, so slideBanners moves.
     */
    private boolean canShowBanner(int bannerType)
    {
        boolean isShown = (_recentSnackbar.getTranslationY() < 0);

        if (bannerType == RECENT_BANNER_GONE)
        {
            return !isShown;
        }

        if (bannerType == NEXT_MEETING_BANNER_NUE_ACCEPT)
        {
            return (isShown && (_recentNextMeetingSnackbarNuePermisions.getVisibility() == View.VISIBLE));
        }

        if (bannerType == RECENT_BANNER_RATE)
        {
            return (isShown && (_recentRateOurAppSnackbar.getVisibility() == View.VISIBLE));
        }

        if (bannerType == RECENT_BANNER_NEXT_MEETING)
        {
            if (appSettings.isNextMeetingNueViewed())
            {
                return (isShown && (_recentNextMeetingSnackbar.getVisibility() == View.VISIBLE));
            }
            else
            {
                return (isShown && (_recentNextMeetingSnackbarNue.getVisibility() == View.VISIBLE));
            }
        }

        return false;
    }

    /**
     * getTabType only returns the five known types, so the exception is reached only if a caller
     * passes some other value.
     */
    private void trackTabScreen(int tabType)
    {
        int event_id;

        switch (tabType)
        {
            case RECENT_TAB:
                event_id = R.string.screen_recent;
                break;
            case BULLETINS_TAB:
                event_id = R.string.screen_bulletins;
                break;
            case GROUPS_TAB:
                event_id = R.string.screen_groups;
                break;
            case PEOPLE_TAB:
                event_id = R.string.screen_people_internal;
                break;
            case SETTINGS_TAB:
                event_id = R.string.screen_settings;
                break;
            default:
                throw new RuntimeException("Unknown tab!: " + tabType);
        }

        AppLogger.logResourceMessage(event_id);
    }

    /**
     * INVISIBLE hides the FAB group and banner container with GONE; any other value shows both.
     */
    private void setFabVisibility(int visibility)
    {
        if (visibility == View.INVISIBLE)
        {
            _fabMenuGroup.setVisibility(View.GONE);
            _recentSnackbar.setVisibility(View.GONE);
        }
        else
        {
            _fabMenuGroup.setVisibility(View.VISIBLE);
            _recentSnackbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the tag FragmentPagerAdapter gave the page, so it finds the live fragment even after
     * the activity is recreated.
     */
    protected InboxTabFragment getTabFragment(int position)
    {
        String fragmentTag = tabAdapter.getFragmentTag(position);

        return (InboxTabFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
    }

    /**
     * getTabType always yields a known type, so a title is always found. In the background a plain
     * string is returned; otherwise the whole title gets the custom typeface span with index 6.
     */
    public CharSequence getTabTitle(int position)
    {
        int stringId = getTabTitleRes(getTabType(position));
        if (stringId == 0)
        {
            return null;
        }

        String tabTitle = getString(stringId);
        if (AccountManager.isAppBackground())
        {
            return tabTitle;
        }

        SpannableString sps = new SpannableString(tabTitle);

        sps.setSpan(new CustomTypefaceSpan(this, 6), 0, sps.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sps;
    }

    /**
     * Shows the given banner type and moves the banners to fit it,
     * or back to the top for RECENT_BANNER_GONE.
     */
    public void slideBanners(int bannerType)
    {
        boolean isCurrentBanner = canShowBanner(bannerType);

        setBannerVisibility(bannerType);

        if (isCurrentBanner)
        {
            // Requested banner is already
            // being shown, so for performance, return now.
            return;
        }

        int translation = 0;
        if (bannerType != RECENT_BANNER_GONE)
        {
            translation = -getBannerOffset();
        }

        _recentSnackbar.setTranslationY(translation);
        _recentFragmentFab.setTranslationY(translation);
    }

    /**
     * Each case shows exactly one child and hides the other three; case 3 picks the first-time or
     * regular meeting layout by the NUE-viewed flag.
     */
    protected void setBannerVisibility(int bannerType)
    {
        switch (bannerType)
        {
            case NEXT_MEETING_BANNER_NUE_ACCEPT:         // 1 -- Next meeting NUE banner to prompt user for permissions
            {
                _recentNextMeetingSnackbarNuePermisions.setVisibility(View.VISIBLE);
                _recentRateOurAppSnackbar.setVisibility(View.GONE);
                _recentNextMeetingSnackbar.setVisibility(View.GONE);
                _recentNextMeetingSnackbarNue.setVisibility(View.GONE);
                break;
            }

            case RECENT_BANNER_RATE:         // 2 -- Rate banner
            {
                _recentNextMeetingSnackbarNuePermisions.setVisibility(View.GONE);
                _recentRateOurAppSnackbar.setVisibility(View.VISIBLE);
                _recentNextMeetingSnackbar.setVisibility(View.GONE);
                _recentNextMeetingSnackbarNue.setVisibility(View.GONE);
                break;
            }

            case RECENT_BANNER_NEXT_MEETING:     // 3 -- Next meeting banner
            {
                if (appSettings.isNextMeetingNueViewed())
                {
                    _recentNextMeetingSnackbarNuePermisions.setVisibility(View.GONE);
                    _recentRateOurAppSnackbar.setVisibility(View.GONE);
                    _recentNextMeetingSnackbar.setVisibility(View.VISIBLE);
                    _recentNextMeetingSnackbarNue.setVisibility(View.GONE);
                }
                else
                {
                    _recentNextMeetingSnackbarNuePermisions.setVisibility(View.GONE);
                    _recentRateOurAppSnackbar.setVisibility(View.GONE);
                    _recentNextMeetingSnackbar.setVisibility(View.GONE);
                    _recentNextMeetingSnackbarNue.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows the banners, FAB and tabs again and enables paging between tabs.
     */
    public void showBanners()
    {
        bannersHidden = false;

        _bannerAndFab.setVisibility(View.VISIBLE);

        _inboxViewPager.setHorizontalScrollEnabled(true);
        refreshBanners();

        if (_slidingTabLayout.getVisibility() != View.VISIBLE)
        {
            _slidingTabLayout.setVisibility(View.VISIBLE);
        }

        // The mode banner comes back only while a do-not-disturb or voice-assist end time is set.
        if (profileTime != null || voiceAssistTime != null)
        {
            _modeNotificationBanner.setVisibility(View.VISIBLE);
        }
    }

    public void onEventMainThread(RefreshResult event)
    {
        invalidateOptionsMenu();
    }

    public void onEventMainThread(UnviewedCountEvent event)
    {
        _slidingTabLayout.setBroadcastTabUnreadCount(event.getCount());
    }

    /**
     * Re-evaluates the banners with the current data, then has the loader reload meetings.
     */
    public void onEventMainThread(CalendarChangedEvent event)
    {
        refreshBanners();
        nextMeetingNotifier.refreshMeetings();
    }

    // expects meeting not to be null
    private void bindNextMeetingBanner(final CalendarEvent meeting)
    {
        _nextMeetingSnackbarTitle.setText(meeting.getTitle());
        _nextMeetingSnackbarSubtitle.setText(meeting.getAttendeesSummary());
        _nextMeetingSnackbarTime.setText(meeting.getRelativeStartTime());

        _nextMeetingSnackbarNueTitle.setText(meeting.getTitle());
        _nextMeetingSnackbarNueSubtitle.setText(meeting.getAttendeesSummary());
        _nextMeetingSnackbarNueTime.setText(meeting.getRelativeStartTime());

        final View banner = appSettings.isNextMeetingNueViewed() ? _recentNextMeetingSnackbar : _recentNextMeetingSnackbarNue;
        final GestureDetector tapDetector = new GestureDetector(this,
                new SwipeTapListener()
                {
                    @Override
                    public void onSwipeUp()
                    {
                        dismissNextMeeting();
                    }

                    @Override
                    public void onTapAt(float x, float y)
                    {
                        openMeeting(meeting);
                    }
                }
        );

        banner.setOnTouchListener(
                new View.OnTouchListener()
                {
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        tapDetector.onTouchEvent(event);
                        return true;
                    }
                });
    }

    public void onEventMainThread(DndTimeEvent event)
    {
        setProfileTime(event.getTime());
    }

    public void onEventMainThread(DateTimeHolder event)
    {
        scheduleVoiceAssist(event.getTime());
    }

    /**
     * Asks the meeting loader to reload its recent data when this account result arrives.
     */
    public void onEventMainThread(SalesforceAccountResult event)
    {
        nextMeetingNotifier.loadSalesforceRecent();
    }

    protected void addBannerView(View view)
    {
        if (bannerViews.contains(view) == false)
        {
            bannerViews.add(view);
        }
    }

    /**
     * Returned as PeopleListHelper, the type ScrollTabListener extends, so the caller can use that
     * helper side.
     */
    public PeopleListHelper attachScrollListener(ListView listView, int tabIndex)
    {
        ScrollTabListener listener = new ScrollTabListener(tabIndex);
        listView.setOnScrollListener(listener);

        return listener;
    }

    /**
     * Each step is clamped to ±scrollSensitivity, summed while the direction holds and restarted
     * when it flips. The header shows when targetVisible is under autoHideMinY or the sum reaches
     * -scrollSensitivity. Example with sensitivity 48: a MIN_VALUE step clamps to -48 and shows; a
     * MAX_VALUE step clamps to +48 and hides unless targetVisible is under autoHideMinY.
     */
    private void handleScrollDelta(int targetVisible, int delta)
    {
        // Keep the scroll delta bounded

        if (delta > scrollSensitivity)
        {
            delta = scrollSensitivity;
        }
        else if (delta < -scrollSensitivity)
        {
            delta = -scrollSensitivity;
        }

        // Accumulate the delta

        if (Math.signum(delta) * Math.signum(scrollAccumulator) < 0)
        {
            scrollAccumulator = delta;
        }
        else
        {
            scrollAccumulator += delta;
        }

        boolean isVisibleIntent;
        isVisibleIntent = targetVisible < autoHideMinY;
        isVisibleIntent |= scrollAccumulator <= -scrollSensitivity;

        BannerState expected = isVisibleIntent ? BannerState.VISIBLE : BannerState.GONE;

        // set the new state with accumulated scroll distance
        setBannerState(expected);
    }

    /**
     * Snaps the area to none, binds the meeting, then slides it in after one second. Only when the
     * slide ends is the meeting id stored, which lets later refreshes find it by id, and the
     * minute refresh restarted.
     */
    private void showNextMeetingBanner(final CalendarEvent meeting)
    {
        slideBanners(RECENT_BANNER_GONE);
        bindNextMeetingBanner(meeting);
        setBannerVisibility(RECENT_BANNER_NEXT_MEETING);
        animateBannerOut(
                new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        isAnimating = false;
                        runningAnimators.remove(animation);
                        notifyRecentListener(true);
                        appSettings.setNextMeetingId(meeting.getId());
                        scheduleBannerRefresh();
                    }
                });
    }

    /**
     * The dismissal slide over 220 ms. It sets isAnimating, so the listener must clear it and
     * remove the animator; resetBannerState does the first. onMenuExpanded passes a null listener.
     */
    private void runBannerAnimation(AnimatorListenerAdapter listener)
    {
        isAnimating = true;

        AnimatorSet animator = Animations.slideIn(_recentSnackbar,
                                                  _recentFragmentFab,
                                                  listener,
                                                  220);
        runningAnimators.add(animator);
    }

    /**
     * While banners are hidden the request is dropped without recording it, so showBanners does
     * not replay it.
     */
    protected void setBannerState(final BannerState state)
    {
        if (state != bannerState && !bannersHidden)
        {
            bannerState = state;

            animateBanners(state);
        }
    }

    /**
     * Static so other screens can open the same compose screen; the recipient comes from string
     * resources and the flag picks the right-side or bottom transition.
     */
    public static void openContactCompose(final Activity activity, final boolean isPopAnimation)
    {
        String firstName = activity.getString(R.string.contact_us_first_name);
        String lastName = activity.getString(R.string.contact_us_last_name);
        String identifier = activity.getString(R.string.contact_us_identifier);

        ComposeActivity.Builder builder = ComposeActivity.builder(activity);
        builder.addComposableContact(new RecipientInfo(identifier, firstName, lastName));
        activity.startActivity(builder.build());

        if (isPopAnimation)
        {
            ActivityTransitions.enterFromRight(activity);
        }
        else
        {
            ActivityTransitions.enterFromBottom(activity);
        }
    }

    /**
     * Starts the voice assist service until the given time, if it is not already running,
     * and updates the notification and coach banners.
     *
     * @param time The time voice assist ends.
     */
    private void scheduleVoiceAssist(final DateTime time)
    {
        if (time != null && time != voiceAssistTime)
        {
            long delay = time.getMillis();
            long buffer = DateTime.now().getMillis() + 30000;

            if (delay > buffer
                    && !ServiceUtils.isServiceRunning(this, VoiceAssistService.class))
            {
                Intent intent = VoiceAssistService.createIntent(
                        this, DateTime.now().getMillis(), time.getMillis());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    startForegroundService(intent);
                }
                else
                {
                    startService(intent);
                }
            }
        }

        voiceAssistTime = time;
        refreshNotificationBanner();

        checkCoachBanner();
    }

    public void setRecentListener(RecentFragment.OnLayoutToggleListener listener)
    {
        recentListener = listener;
    }

    /**
     * Linear search that returns the first meeting with the id, or null when none matches.
     */
    private static CalendarEvent findMeetingById(List<CalendarEvent> meetings, long id)
    {
        for (CalendarEvent meeting : meetings)
        {
            if (meeting.getId() == id)
            {
                return meeting;
            }
        }

        return null;
    }

    /**
     * Saves the attendees as contacts and resolves their ids. After the first-time view it opens a
     * group compose for the meeting; before it, the first-time modal opens with the request code
     * that onActivityResult checks.
     */
    protected void openMeeting(CalendarEvent meeting)
    {
        MeetingsFragment.saveAttendeesAsContacts(meeting.getAttendees());

        long[] contactIds = appSettings.getContactIdsByAddress(meeting.getAttendeeEmails());

        if (appSettings.isNextMeetingNueViewed())
        {
            ComposeActivity.Builder builder = ComposeActivity.builder(this);
            builder.setContactIds(contactIds);
            builder.setTitle(meeting.getTitle());
            builder.setAllowsOneToOne(false);
            builder.setMeetingGroupId(meeting.getId());
            builder.setPopTransition(true);

            startActivityForResult(builder.build(), 0);
            ActivityTransitions.enterFromBottom(this);
        }
        else
        {
            startActivityForResult(
                    NextMeetingNueModalActivity.createIntent(this,
                                                             contactIds,
                                                             meeting.getTitle(),
                                                             meeting.getId()),
                    NEXT_MEETING_NUE_MODAL_REQUEST);
        }
    }

    /**
     * Slides the banner in after one second.
     */
    protected Animator animateBannerOut(AnimatorListenerAdapter listener)
    {
        int delay = 1000;
        return animateBannerOutDelayed(listener, delay);
    }

    /**
     * The offset comes from getBannerOffset when this is called, so callers make the right child
     * visible first. isAnimating is set here and cleared by the listener.
     */
    protected Animator animateBannerOutDelayed(AnimatorListenerAdapter listener, int delay)
    {
        isAnimating = true;

        AnimatorSet animator = Animations.slideOut(_recentSnackbar,
                                                   _recentFragmentFab,
                                                   listener,
                                                   getBannerOffset(),
                                                   220,
                                                   delay);
        runningAnimators.add(animator);

        return animator;
    }

    /**
     * Off the Recent tab the banner is filled but parked at minus the root width until
     * onPageScrolled brings it back.
     */
    private void showNotificationBanner(String time, int res, long delay)
    {
        _modeNotificationBanner.setVisibility(View.VISIBLE);
        _modeNotificationBannerText.setText(time);
        _modeNotificationBannerIcon.setImageResource(res);

        if (_inboxViewPager.getCurrentItem() != RECENT_TAB)
        {
            _modeNotificationBanner.setTranslationX(-rootViewWidth);
        }

        scheduleNotificationClear(delay);
    }

    private void scheduleNotificationClear(long delay)
    {
        // Only one clear is pending. When it fires, the time of the shown mode is dropped and the
        // banner is rebuilt.
        notificationHandler.removeCallbacksAndMessages(null);

        notificationHandler.postDelayed(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // With both modes set, voice assist is cleared first;
                    // refreshNotificationBanner then shows do-not-disturb and posts its own
                    // expiry.
                    if (voiceAssistTime != null)
                    {
                        voiceAssistTime = null;
                    }
                    else
                    {
                        profileTime = null;
                    }
                    refreshNotificationBanner();
                }
            }, delay);
    }

    /**
     * Also reached through DndTimeEvent; a null time removes the do-not-disturb line.
     */
    private void setProfileTime(DateTime time)
    {
        profileTime = time;
        refreshNotificationBanner();
    }

    /**
     * Turns gestures into two callbacks. onDown returns true so the detector keeps tracking and
     * can report the fling and confirmed tap.
     */
    protected abstract class SwipeTapListener extends GestureDetector.SimpleOnGestureListener
    {
        public SwipeTapListener()
        {
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (e1 == null || e2 == null)
            {
                return false;
            }

            // More than 120 px of horizontal drift is not a vertical swipe.
            if (Math.abs(e1.getX() - e2.getX()) > 120)
            {
                return false;
            }

            // Fires onSwipeUp when the end y exceeds the start y by over 40 px and vertical speed
            // is above 120 px/s.
            if (e2.getY() - e1.getY() > 40 && Math.abs(velocityY) > 120)
            {
                onSwipeUp();
                return true;
            }

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Reported only after the double-tap wait, with coordinates relative to the touched
            // view.
            onTapAt(e.getX(), e.getY());
            return true;
        }

        public abstract void onSwipeUp();

        public abstract void onTapAt(float x, float y);
    }


    public void removeLayoutListener(View target, ViewTreeObserver.OnGlobalLayoutListener listener)
    {
        target.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Maps positions 1 to 4 to the matching types; any other position, including out-of-range
     * ones, becomes RECENT_TAB.
     */
    private int getTabType(int position)
    {
        switch (position)
        {
            case 1:
                return BULLETINS_TAB;
            
            case 2:
                return GROUPS_TAB;
            
            case 3:
                return PEOPLE_TAB;
            
            case 4:
                return SETTINGS_TAB;
        }
        
        return RECENT_TAB;
    }

    /**
     * Takes a tab type, not a pager position; an unknown type gives 0, which getTabTitle turns
     * into null.
     */
    private int getTabTitleRes(int position)
    {
        switch (position)
        {
            case RECENT_TAB:
                return R.string.recent_tab_title;

            case BULLETINS_TAB:
                return R.string.bulletins_tab_title;

            case GROUPS_TAB:
                return R.string.groups_tab_title;

            case PEOPLE_TAB:
                return R.string.people_tab_title;

            case SETTINGS_TAB:
                return R.string.settings_tab_title;
        }

        return 0;
    }

    /**
     * Moves the banners out of the way while the FAB menu is open and brings them back on
     * collapse; hidBannersForMenu pairs the two so a collapse restores only what an expand moved.
     */
    private class FabMenuListener implements PrividorFloatingActionsMenu.OnFloatingActionsMenuUpdateListener
    {
        // whether the banners were taken over when the menu expanded
        private boolean hidBannersForMenu;

        /**
         * Asks the Recent fragment to save its list position and returns the callbacks it hands
         * back; null when the fragment is not available.
         */
        private FabMenuCallbacks getFabMenuCallbacks()
        {
            RecentFragment fragment = getRecentFragment();
            if (fragment == null)
            {
                return null;
            }
            return fragment.saveListPosition();
        }

        private void notifyMenuExpanded()
        {
            FabMenuCallbacks callbacks = getFabMenuCallbacks();
            if (callbacks != null)
            {
                callbacks.onFabMenuExpanded();
            }
        }

        private void notifyMenuCollapsed()
        {
            FabMenuCallbacks callbacks = getFabMenuCallbacks();
            if (callbacks != null)
            {
                callbacks.onFabMenuCollapsed();
            }
        }

        @Override
        public void onMenuUpdated()
        {
            getRecentFragment().onFabMenuUpdated();
        }

        @Override
        public void onMenuCollapsed()
        {
            hideFabTint();
            if (hidBannersForMenu)
            {
                notifyMenuCollapsed();
                hidBannersForMenu = false;
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
                {
                    // Slides the banner back with no delay; the end listener clears isAnimating
                    // and refreshes. In landscape there is no banner to slide, so the flag is
                    // cleared and refreshed at once.
                    animateBannerOutDelayed(
                            new AnimatorListenerAdapter()
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    isAnimating = false;
                                    runningAnimators.remove(animation);
                                    refreshBanners();
                                }
                            }, 0);
                }
                else
                {
                    isAnimating = false;
                    refreshBanners();
                }
            }
        }

        @Override
        public void onMenuExpanded()
        {
            showFabTint();
            // Only with status 8 or 9 and conversations present; isAnimating stays true until
            // collapse, which keeps refreshBanners idle while the menu is open.
            if (hasUpcomingMeetings())
            {
                hidBannersForMenu = true;
                isAnimating = true;
                notifyMenuExpanded();
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
                {
                    // If the container was moved, everything snaps back to 0 without animating;
                    // otherwise the dismissal slide runs with no listener.
                    if (_bannerAndFab.getY() != 0)
                    {
                        _bannerAndFab.setY(0);
                        _recentSnackbar.setTranslationY(0);
                        _recentFragmentFab.setTranslationY(0);
                    }
                    else
                    {
                        runBannerAnimation(null);
                    }
                }
            }
        }
    }

    /**
     * Records the tag FragmentPagerAdapter gives each page so getTabFragment can find it later;
     * getItem builds a fragment per tab type.
     */
    public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
    {
        /**
         * Sized from getCount(), which is called during field initialization and therefore must return a
         * constant rather than read instance state.
         */
        private final String[] fragmentTags = new String[getCount()];

        public TabPagerAdapter(androidx.fragment.app.FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The superclass returns the existing fragment when one is already attached, so the
            // tag is recorded both for new and restored pages.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            fragmentTags[position] = fragment.getTag();
            return fragment;
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (getTabType(position))
            {
                case RECENT_TAB:
                    return RecentFragment.newInstance();
                case BULLETINS_TAB:
                    // The feed gets the bulletin permission and ids as they are when the page is
                    // created; a membership loaded later does not reach a feed already built.
                    return BulletinFeedFragment.newInstance(canCreateBulletin(),
                                                            getBulletinId(),
                                                            getBulletinType());
                case GROUPS_TAB:
                    return GroupsFragment.newInstance();
                case PEOPLE_TAB:
                    return PeopleFragment.newInstance();
                case SETTINGS_TAB:
                    return SettingsFragment.newInstance();
            }

            return null;
        }

        @Override
        public int getCount()
        {
            // Fixed at five; the tags array is sized from this during field setup, and
            // setupViewPager uses it as the offscreen limit.
            return 5;
        }

        public String getFragmentTag(int position)
        {
            return fragmentTags[position];
        }
    }


    /**
     * Converts list scrolling into header slides for one tab; events are acted on only while that
     * tab is showing.
     */
    private class ScrollTabListener extends PeopleListHelper implements AbsListView.OnScrollListener
    {
        final int tabIndex;

        public ScrollTabListener(int tabIndex)
        {
            this.tabIndex = tabIndex;
        }

        /**
         * Updated only while this tab is current, so the first event after returning compares
         * against the position seen before leaving.
         */
        int lastFirstVisible = 0;

        @Override
        public void onScroll(
                AbsListView view,
                int firstVisibleItem,
                int visibleItemCount,
                int totalItemCount)
        {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            int currentTabIndex = getTabType(_inboxViewPager.getCurrentItem());

            if (tabIndex == currentTabIndex)
            {
                // first item band is to keep the banner visible so
                // that when scrolling up past the top of the list, the banner is shown again.
                int targetVisible = firstVisibleItem > 3 ? Integer.MAX_VALUE : 0;

                // Any change of first visible row counts as a full step: moving toward the top
                // passes MIN_VALUE, moving down passes MAX_VALUE, no change passes 0, and
                // handleScrollDelta clamps them. Example: 10 to 8 gives MIN_VALUE and shows the
                // header; 8 to 10 gives MAX_VALUE and hides it.
                int lastDelta = lastFirstVisible - firstVisibleItem;

                int scrollDelta = lastDelta > 0
                                   ? Integer.MIN_VALUE
                                   : (lastFirstVisible == firstVisibleItem
                                        ? 0
                                        : Integer.MAX_VALUE);

                handleScrollDelta(targetVisible, scrollDelta);

                lastFirstVisible = firstVisibleItem;
            }
        }
    }
}
