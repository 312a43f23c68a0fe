/*
 * Binds the views of the conversation fragment's layout into fields of a ConversationFragment and
 * wires six click handlers, using ButterKnife's Utils helpers. The constructor looks up each id
 * under the given source view and casts a view where the field needs a concrete type. It also
 * keeps the six clickable views in fields of its own. unbind() later nulls every target field and
 * then detaches those listeners. The binding holds the target between the two calls, so unbind()
 * is meant to run once after construction, and a second call throws IllegalStateException.
 */
package com.prividor.android.conversation;

import android.view.View;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

/**
 * Implements Unbinder, whose single unbind() call reverses everything the constructor assigned or
 * registered on the target and the views.
 */
public class ConversationFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind() runs; unbind() treats a null here as proof that the
   * bindings were already cleared.
   */
  private ConversationFragment target;

  /**
   * This field and the five below hold the views that got click listeners, so unbind() can still
   * reach them to remove the listeners after the target's own fields are nulled.
   */
  private View groupCallBannerView;

  private View joinCallButtonView;

  private View voipCallBannerView;

  private View requestDoneButtonView;

  private View changeOwnerLayoutView;

  private View shareIconView;

  /**
   * Resolves every id under source in a fixed order; findRequiredView throws if an id is absent,
   * and the quoted description names the field, and the method where there is one, in the error,
   * so a layout missing any of these views fails here instead of leaving a null field behind.
   */
  public ConversationFragment_ViewBinding(final ConversationFragment target, View source) {
    this.target = target;

    // Scratch variable reused for each view that is both a field and a click target.
    View view;
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.conversation_progressBar, "field '_progressBar'", ProgressBar.class);
    target._loadingView = Utils.findRequiredView(source, R.id.conversation_progress_indicator, "field '_loadingView'");
    target._loadingErrorView = Utils.findRequiredView(source, R.id.conversation_error_failedToLoad, "field '_loadingErrorView'");
    // The raw view is stored on the target and also in groupCallBannerView, because unbind()
    // clears the target field first and still needs this reference to remove the listener.
    view = Utils.findRequiredView(source, R.id.group_call_banner, "field '_groupCallBanner' and method 'onClickGroupCallBanner'");
    target._groupCallBanner = view;
    groupCallBannerView = view;
    // A DebouncingOnClickListener ignores further clicks until the current one has been
    // dispatched, so a fast double tap calls onClickGroupCallBanner once; the anonymous class
    // captures target, the final constructor parameter.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGroupCallBanner();
      }
    });
    target._groupCallBannerTitle = Utils.findRequiredViewAsType(source, R.id.group_call_banner_title, "field '_groupCallBannerTitle'", TextView.class);
    target._groupCallBannerSubtitle = Utils.findRequiredViewAsType(source, R.id.group_call_banner_subtitle, "field '_groupCallBannerSubtitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.group_call_button_join_call, "field '_groupCallButtonJoinCall' and method 'onClickGroupCallBannerJoinCall'");
    // castView checks the found view against Button and throws with the field description if the
    // layout has another type there; the uncast view goes into joinCallButtonView, which only
    // needs setOnClickListener.
    target._groupCallButtonJoinCall = Utils.castView(view, R.id.group_call_button_join_call, "field '_groupCallButtonJoinCall'", Button.class);
    joinCallButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGroupCallBannerJoinCall();
      }
    });
    target._groupCallBannerTimer = Utils.findRequiredViewAsType(source, R.id.group_call_banner_timer, "field '_groupCallBannerTimer'", TextView.class);
    target._groupCallAnimationView = Utils.findRequiredViewAsType(source, R.id.group_call_banner_animation, "field '_groupCallAnimationView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.voip_call_banner, "field '_voipCallBanner' and method 'onVoipCallBannerClick'");
    target._voipCallBanner = view;
    voipCallBannerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVoipCallBannerClick();
      }
    });
    target._voipCallBannerTimer = Utils.findRequiredViewAsType(source, R.id.voip_call_banner_timer, "field '_voipCallBannerTimer'", TextView.class);
    target._voipCallBannerAnimationView = Utils.findRequiredViewAsType(source, R.id.voip_call_banner_animation, "field '_voipCallBannerAnimationView'", ImageView.class);
    target._activeRequestBanner = Utils.findRequiredViewAsType(source, R.id.active_request_banner, "field '_activeRequestBanner'", LinearLayout.class);
    target._requestElapsedTime = Utils.findRequiredViewAsType(source, R.id.active_request_time, "field '_requestElapsedTime'", TextView.class);
    target._requestElapsedTimeUnit = Utils.findRequiredViewAsType(source, R.id.active_request_time_unit, "field '_requestElapsedTimeUnit'", TextView.class);
    view = Utils.findRequiredView(source, R.id.active_request_done_btn, "field '_activeRequestDone' and method 'onClickRequestDoneBtn'");
    // The target gets the view as an ImageView, but the listener is registered on the same object
    // through requestDoneButtonView, so both names refer to one view.
    target._activeRequestDone = Utils.castView(view, R.id.active_request_done_btn, "field '_activeRequestDone'", ImageView.class);
    requestDoneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRequestDoneBtn();
      }
    });
    target._requestOwnerName = Utils.findRequiredViewAsType(source, R.id.active_request_banner_title, "field '_requestOwnerName'", TextView.class);
    // No listener is set on this image; onClickChangeOwnerBtn is attached to the
    // active_request_change_owner_layout view bound further down.
    target._changeOwnerButton = Utils.findRequiredViewAsType(source, R.id.active_request_change_owner, "field '_changeOwnerButton'", AppCompatImageView.class);
    target._searchView = Utils.findRequiredViewAsType(source, R.id.search_view, "field '_searchView'", SearchView.class);
    target._hotlineResultView = Utils.findRequiredViewAsType(source, R.id.lv_hotlines, "field '_hotlineResultView'", ListView.class);
    target._talkerResultView = Utils.findRequiredViewAsType(source, R.id.lv_talkers, "field '_talkerResultView'", ListView.class);
    target._searchResultLayout = Utils.findRequiredViewAsType(source, R.id.searchResultsLayout, "field '_searchResultLayout'", LinearLayout.class);
    target._hotlineLayout = Utils.findRequiredViewAsType(source, R.id.hotlinesLayout, "field '_hotlineLayout'", LinearLayout.class);
    target._talkerLayout = Utils.findRequiredViewAsType(source, R.id.talkersLayout, "field '_talkerLayout'", LinearLayout.class);
    target._activeBannerHolder = Utils.findRequiredViewAsType(source, R.id.active_banner_holder, "field '_activeBannerHolder'", RelativeLayout.class);
    target._requestAssignedTitleText = Utils.findRequiredViewAsType(source, R.id.request_assigned_title_text, "field '_requestAssignedTitleText'", TextView.class);
    // The whole layout view, not _changeOwnerButton, carries the change-owner click, and its
    // description string uses the field name exactly as declared, without a leading underscore.
    view = Utils.findRequiredView(source, R.id.active_request_change_owner_layout, "field 'activeRequestChangeOwnerLayout' and method 'onClickChangeOwnerBtn'");
    target.activeRequestChangeOwnerLayout = Utils.castView(view, R.id.active_request_change_owner_layout, "field 'activeRequestChangeOwnerLayout'", LinearLayout.class);
    changeOwnerLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickChangeOwnerBtn();
      }
    });
    // The banner itself is bound as a plain View with no click handler; only its
    // invitation_link_banner_action child calls a method on the target.
    target._invitationLinkBanner = Utils.findRequiredView(source, R.id.invitation_link_banner, "field '_invitationLinkBanner'");
    target._invitationLinkBannerIcon = Utils.findRequiredViewAsType(source, R.id.invitation_link_banner_icon, "field '_invitationLinkBannerIcon'", ImageView.class);
    target._invitationLinkBannerTitle = Utils.findRequiredViewAsType(source, R.id.invitation_link_banner_title, "field '_invitationLinkBannerTitle'", TextView.class);
    target._invitationLinkBannerSubtitle = Utils.findRequiredViewAsType(source, R.id.invitation_link_banner_subtitle, "field '_invitationLinkBannerSubtitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.invitation_link_banner_action, "field '_invitationLinkBannerShareIcon' and method 'onClickShareIcon'");
    target._invitationLinkBannerShareIcon = Utils.castView(view, R.id.invitation_link_banner_action, "field '_invitationLinkBannerShareIcon'", AppCompatImageButton.class);
    shareIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShareIcon();
      }
    });
    // The remaining bindings are plain lookups with no listeners, so unbind() only has to null
    // them.
    target._titleView = Utils.findRequiredViewAsType(source, R.id.action_bar_conversation_title, "field '_titleView'", TextView.class);
    target._titleViewMute = Utils.findRequiredViewAsType(source, R.id.action_bar_conversation_title_mute, "field '_titleViewMute'", AppCompatTextView.class);
    target._detailsTextView = Utils.findRequiredViewAsType(source, R.id.action_bar_conversation_details, "field '_detailsTextView'", TextView.class);
    target._detailsDnDLabel = Utils.findRequiredViewAsType(source, R.id.action_bar_conversation_dnd_text, "field '_detailsDnDLabel'", AppCompatTextView.class);
    target._frameLayoutBelowKeyboard = Utils.findRequiredViewAsType(source, R.id.fragment_below_keyboard, "field '_frameLayoutBelowKeyboard'", FrameLayout.class);
    target._participantsListView = Utils.findRequiredViewAsType(source, R.id.participants_list_view, "field '_participantsListView'", ListView.class);
    target._messageListView = Utils.findRequiredViewAsType(source, R.id.conversationMessageList, "field '_messageListView'", RecyclerView.class);
    target._swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.ptr_layout, "field '_swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  /**
   * Copies target into a local and clears this.target before anything else, so a second call
   * throws at once instead of working on a fragment whose view fields are already null.
   */
  @Override
  public void unbind() {
    ConversationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every field the constructor assigned, one for one, so the fragment keeps no references
    // into the old view hierarchy; any field added to the constructor needs a matching line here.
    target._progressBar = null;
    target._loadingView = null;
    target._loadingErrorView = null;
    target._groupCallBanner = null;
    target._groupCallBannerTitle = null;
    target._groupCallBannerSubtitle = null;
    target._groupCallButtonJoinCall = null;
    target._groupCallBannerTimer = null;
    target._groupCallAnimationView = null;
    target._voipCallBanner = null;
    target._voipCallBannerTimer = null;
    target._voipCallBannerAnimationView = null;
    target._activeRequestBanner = null;
    target._requestElapsedTime = null;
    target._requestElapsedTimeUnit = null;
    target._activeRequestDone = null;
    target._requestOwnerName = null;
    target._changeOwnerButton = null;
    target._searchView = null;
    target._hotlineResultView = null;
    target._talkerResultView = null;
    target._searchResultLayout = null;
    target._hotlineLayout = null;
    target._talkerLayout = null;
    target._activeBannerHolder = null;
    target._requestAssignedTitleText = null;
    target.activeRequestChangeOwnerLayout = null;
    target._invitationLinkBanner = null;
    target._invitationLinkBannerIcon = null;
    target._invitationLinkBannerTitle = null;
    target._invitationLinkBannerSubtitle = null;
    target._invitationLinkBannerShareIcon = null;
    target._titleView = null;
    target._titleViewMute = null;
    target._detailsTextView = null;
    target._detailsDnDLabel = null;
    target._frameLayoutBelowKeyboard = null;
    target._participantsListView = null;
    target._messageListView = null;
    target._swipeRefreshLayout = null;

    // Each listener captures the fragment, so setting it to null drops the view's reference back
    // to the target, and the binding's own reference is then released.
    groupCallBannerView.setOnClickListener(null);
    groupCallBannerView = null;
    joinCallButtonView.setOnClickListener(null);
    joinCallButtonView = null;
    voipCallBannerView.setOnClickListener(null);
    voipCallBannerView = null;
    requestDoneButtonView.setOnClickListener(null);
    requestDoneButtonView = null;
    changeOwnerLayoutView.setOnClickListener(null);
    changeOwnerLayoutView = null;
    shareIconView.setOnClickListener(null);
    shareIconView = null;
  }
}
