/*
 * Binds an InboxActivity to the views of its layout. The constructor finds each required view by
 * resource id under the source view, stores it in the activity's fields, and gives the clickable
 * ones listeners that call the activity's handler methods. Each view that gets a listener is also
 * kept in this binder's own fields, so unbind can still detach the listener after the activity's
 * fields are cleared. The constructor must run before the activity reads any bound field. unbind
 * works once per binding, and a second call throws.
 */
package com.prividor.android.inbox;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.inbox.floatingactionbutton.PrividorFloatingActionsMenu;
import com.prividor.android.inbox.floatingactionbutton.FloatingActionButton;
import com.prividor.android.inbox.slidingtabs.SlidingTabLayout;

public class InboxActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, and unbind uses a null value to detect a binding that
   * was already cleared.
   */
  private InboxActivity target;

  /**
   * Each field from here to viewVideoFab holds a view that has a click listener, so unbind can
   * detach it without reading the activity's fields.
   */
  private View viewFabBackgroundTint;

  private View viewModeCoachBanner;

  private View viewRateOurAppPositive;

  private View viewRateOurAppNegative;

  private View viewBulletinFab;

  private View viewRateOurAppClose;

  private View viewHotlineFab;

  private View viewCallFab;

  private View viewVideoFab;

  /**
   * The source must contain every id used below. findRequiredView throws IllegalStateException
   * when an id is missing, and the quoted description names the field or method in that message.
   * findRequiredViewAsType also fails when the view is not of the requested class. A failure
   * leaves the earlier fields assigned and the later ones untouched.
   */
  public InboxActivity_ViewBinding(InboxActivity target, View source) {
    this.target = target;

    // Scratch holder, reused for every view that needs both a field and a listener.
    View view;
    target._inboxRootView = Utils.findRequiredView(source, R.id.inbox_root_view, "field '_inboxRootView'");
    target._toolBarHeaderView = Utils.findRequiredView(source, R.id.header, "field '_toolBarHeaderView'");
    target._inboxViewPager = Utils.findRequiredViewAsType(source, R.id.pagingFragmentContainer, "field '_inboxViewPager'", InboxViewPager.class);
    target._slidingTabLayout = Utils.findRequiredViewAsType(source, R.id.sliding_tabs, "field '_slidingTabLayout'", SlidingTabLayout.class);
    // The view is stored twice, once in the activity's field and once in viewFabBackgroundTint,
    // because unbind nulls the activity's copy before it detaches listeners.
    view = Utils.findRequiredView(source, R.id.inbox_fab_background_tint, "field '_fabBackgroundTint' and method 'onClickFabBackgroundTint'");
    target._fabBackgroundTint = view;
    viewFabBackgroundTint = view;
    // Each listener captures the constructor parameter target, not the field this.target. Clearing
    // the field in unbind therefore does not stop a listener, and only detaching it with
    // setOnClickListener(null) does. DebouncingOnClickListener drops repeated clicks that arrive
    // in quick succession before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickFabBackgroundTint();
      }
    });
    target._bannerAndFab = Utils.findRequiredView(source, R.id.banner_and_fab, "field '_bannerAndFab'");
    target._modeNotificationBanner = Utils.findRequiredViewAsType(source, R.id.mode_notification_banner, "field '_modeNotificationBanner'", LinearLayout.class);
    target._modeNotificationBannerText = Utils.findRequiredViewAsType(source, R.id.mode_notification_banner_text, "field '_modeNotificationBannerText'", TextView.class);
    target._modeNotificationBannerIcon = Utils.findRequiredViewAsType(source, R.id.mode_notification_banner_icon, "field '_modeNotificationBannerIcon'", AppCompatImageView.class);
    // The view is looked up once as a plain View so the same instance can receive the listener.
    // castView then checks its type for the field, and a mismatch throws with the given
    // description.
    view = Utils.findRequiredView(source, R.id.mode_coach_banner, "field '_modeCoachBanner' and method 'onModeCoachBannerClick'");
    target._modeCoachBanner = Utils.castView(view, R.id.mode_coach_banner, "field '_modeCoachBanner'", LinearLayout.class);
    viewModeCoachBanner = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onModeCoachBannerClick();
      }
    });
    target._modeCoachBannerTitle = Utils.findRequiredViewAsType(source, R.id.mode_coach_banner_title, "field '_modeCoachBannerTitle'", TextView.class);
    target._modeCoachBannerBody = Utils.findRequiredViewAsType(source, R.id.mode_coach_banner_body, "field '_modeCoachBannerBody'", TextView.class);
    target._recentFragmentFab = Utils.findRequiredViewAsType(source, R.id.recent_fragment_fab, "field '_recentFragmentFab'", PrividorFloatingActionsMenu.class);
    view = Utils.findRequiredView(source, R.id.bulletin_fab, "field '_bulletinFab' and method 'onBulletinFabClickListener'");
    target._bulletinFab = Utils.castView(view, R.id.bulletin_fab, "field '_bulletinFab'", FloatingActionButton.class);
    viewBulletinFab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onBulletinFabClickListener();
      }
    });
    // From here to _fabMenuGroup, most views are only assigned to fields. The close, negative and
    // positive buttons of the rate-our-app banner get listeners in the same way as the views
    // above.
    target._recentSnackbar = Utils.findRequiredViewAsType(source, R.id.recent_banner_container, "field '_recentSnackbar'", FrameLayout.class);
    target._recentRateOurAppSnackbar = Utils.findRequiredView(source, R.id.recent_rate_our_app_banner, "field '_recentRateOurAppSnackbar'");
    target._recentNextMeetingSnackbar = Utils.findRequiredView(source, R.id.recent_next_meeting_banner, "field '_recentNextMeetingSnackbar'");
    target._recentNextMeetingSnackbarNue = Utils.findRequiredView(source, R.id.recent_next_meeting_banner_nue, "field '_recentNextMeetingSnackbarNue'");
    target._recentNextMeetingSnackbarNuePermisions = Utils.findRequiredView(source, R.id.recent_next_meeting_banner_permissions_nue, "field '_recentNextMeetingSnackbarNuePermisions'");
    target._rateOurAppSnackbarTitle = Utils.findRequiredViewAsType(source, R.id.rate_our_app_banner_title, "field '_rateOurAppSnackbarTitle'", TextView.class);
    // _rateOurAppSnackbarClose stays a plain View, so this view needs no castView, unlike the
    // negative and positive buttons below.
    view = Utils.findRequiredView(source, R.id.rate_our_app_banner_close_button, "field '_rateOurAppSnackbarClose' and method 'onClickRecentRateOurAppBannerDismiss'");
    target._rateOurAppSnackbarClose = view;
    viewRateOurAppClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickRecentRateOurAppBannerDismiss();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_our_app_banner_button_negative, "field '_rateOurAppSnackbarNegative' and method 'onClickRecentRateOurAppBannerNegative'");
    target._rateOurAppSnackbarNegative = Utils.castView(view, R.id.rate_our_app_banner_button_negative, "field '_rateOurAppSnackbarNegative'", TextView.class);
    viewRateOurAppNegative = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickRecentRateOurAppBannerNegative();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_our_app_banner_button_positive, "field '_rateOurAppSnackbarPositive' and method 'onClickRecentRateOurAppBannerPositive'");
    target._rateOurAppSnackbarPositive = Utils.castView(view, R.id.rate_our_app_banner_button_positive, "field '_rateOurAppSnackbarPositive'", TextView.class);
    viewRateOurAppPositive = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickRecentRateOurAppBannerPositive();
      }
    });
    target._nextMeetingSnackbarTitle = Utils.findRequiredViewAsType(source, R.id.recent_next_meeting_banner_title, "field '_nextMeetingSnackbarTitle'", TextView.class);
    target._nextMeetingSnackbarSubtitle = Utils.findRequiredViewAsType(source, R.id.recent_next_meeting_banner_subtitle, "field '_nextMeetingSnackbarSubtitle'", TextView.class);
    target._nextMeetingSnackbarTime = Utils.findRequiredViewAsType(source, R.id.recent_next_meeting_banner_time, "field '_nextMeetingSnackbarTime'", TextView.class);
    target._nextMeetingSnackbarNueTitle = Utils.findRequiredViewAsType(source, R.id.recent_next_meeting_banner_nue_title, "field '_nextMeetingSnackbarNueTitle'", TextView.class);
    target._nextMeetingSnackbarNueSubtitle = Utils.findRequiredViewAsType(source, R.id.recent_next_meeting_banner_nue_subtitle, "field '_nextMeetingSnackbarNueSubtitle'", TextView.class);
    target._nextMeetingSnackbarNueTime = Utils.findRequiredViewAsType(source, R.id.recent_next_meeting_banner_nue_time, "field '_nextMeetingSnackbarNueTime'", TextView.class);
    target._fabMenuGroup = Utils.findRequiredViewAsType(source, R.id.fab_menu_group, "field '_fabMenuGroup'", FrameLayout.class);
    // The hotline, video and call buttons get listeners but no activity field, so the only
    // reference to each one is kept here for unbind.
    view = Utils.findRequiredView(source, R.id.hotline_fab, "method 'onHotlineFabClickListener'");
    viewHotlineFab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onHotlineFabClickListener();
      }
    });
    view = Utils.findRequiredView(source, R.id.video_fab, "method 'onVideoFabClickListener'");
    viewVideoFab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onVideoFabClickListener();
      }
    });
    view = Utils.findRequiredView(source, R.id.call_fab, "method 'onCallFabClickListener'");
    viewCallFab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCallFabClickListener();
      }
    });
  }

  @Override
  public void unbind() {
    // The field is copied to a local and then nulled before any other work. A second unbind, even
    // one that begins after this point, sees null and throws instead of clearing twice.
    InboxActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields drops its references to the view tree. Any code in the
    // activity that reads these fields after unbind gets null.
    target._inboxRootView = null;
    target._toolBarHeaderView = null;
    target._inboxViewPager = null;
    target._slidingTabLayout = null;
    target._fabBackgroundTint = null;
    target._bannerAndFab = null;
    target._modeNotificationBanner = null;
    target._modeNotificationBannerText = null;
    target._modeNotificationBannerIcon = null;
    target._modeCoachBanner = null;
    target._modeCoachBannerTitle = null;
    target._modeCoachBannerBody = null;
    target._recentFragmentFab = null;
    target._bulletinFab = null;
    target._recentSnackbar = null;
    target._recentRateOurAppSnackbar = null;
    target._recentNextMeetingSnackbar = null;
    target._recentNextMeetingSnackbarNue = null;
    target._recentNextMeetingSnackbarNuePermisions = null;
    target._rateOurAppSnackbarTitle = null;
    target._rateOurAppSnackbarClose = null;
    target._rateOurAppSnackbarNegative = null;
    target._rateOurAppSnackbarPositive = null;
    target._nextMeetingSnackbarTitle = null;
    target._nextMeetingSnackbarSubtitle = null;
    target._nextMeetingSnackbarTime = null;
    target._nextMeetingSnackbarNueTitle = null;
    target._nextMeetingSnackbarNueSubtitle = null;
    target._nextMeetingSnackbarNueTime = null;
    target._fabMenuGroup = null;

    // Listeners are detached through the binder's own references, because the activity's fields
    // were already cleared above. Without this step each listener would keep the activity
    // reachable from its views, since it holds the captured target. The order of detaching does
    // not matter, but every view that got a listener in the constructor must appear here.
    viewFabBackgroundTint.setOnClickListener(null);
    viewFabBackgroundTint = null;
    viewModeCoachBanner.setOnClickListener(null);
    viewModeCoachBanner = null;
    viewBulletinFab.setOnClickListener(null);
    viewBulletinFab = null;
    viewRateOurAppClose.setOnClickListener(null);
    viewRateOurAppClose = null;
    viewRateOurAppNegative.setOnClickListener(null);
    viewRateOurAppNegative = null;
    viewRateOurAppPositive.setOnClickListener(null);
    viewRateOurAppPositive = null;
    viewHotlineFab.setOnClickListener(null);
    viewHotlineFab = null;
    viewVideoFab.setOnClickListener(null);
    viewVideoFab = null;
    // After this line the binder holds no views and no activity, and it cannot be bound again.
    viewCallFab.setOnClickListener(null);
    viewCallFab = null;
  }
}
