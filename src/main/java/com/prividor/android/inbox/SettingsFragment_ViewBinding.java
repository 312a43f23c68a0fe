package com.prividor.android.inbox;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;
import com.prividor.android.widget.ToggleSetting;

/**
 * Binds SettingsFragment's views and its click and check handlers, and clears them again on unbind.
 */
public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;
    target._featureFlippers = Utils.findRequiredView(source, R.id.settings_feature_flippers, "field '_featureFlippers'");
    target._setStatusRootView = Utils.findRequiredView(source, R.id.set_status, "field '_setStatusRootView'");
    target._setStatusEmojiView = Utils.findRequiredViewAsType(source, R.id.set_status_emoji, "field '_setStatusEmojiView'", TextView.class);
    target._setStatusTextView = Utils.findRequiredViewAsType(source, R.id.set_status_text_view, "field '_setStatusTextView'", TextView.class);
    target._clearButton = Utils.findRequiredViewAsType(source, R.id.button_clear_status, "field '_clearButton'", ImageButton.class);
    target._versionNumber = Utils.findRequiredViewAsType(source, R.id.settings_version, "field '_versionNumber'", TextView.class);
    target._menuNameView = Utils.findRequiredViewAsType(source, R.id.recent_tab_display_name, "field '_menuNameView'", TextView.class);
    target._menuEmailView = Utils.findRequiredViewAsType(source, R.id.recent_tab_email, "field '_menuEmailView'", TextView.class);
    target._avatarView = Utils.findRequiredViewAsType(source, R.id.recent_tab_avatar, "field '_avatarView'", ImageView.class);
    target._trialView = Utils.findRequiredViewAsType(source, R.id.recent_tab_trial_text_view, "field '_trialView'", AppCompatTextView.class);
    target._dndToggle = Utils.findRequiredViewAsType(source, R.id.do_not_disturb_toggle, "field '_dndToggle'", ToggleSetting.class);
    target._vaToggle = Utils.findRequiredViewAsType(source, R.id.voice_assist_toggle, "field '_vaToggle'", ToggleSetting.class);
    target._addProfilePhoto = Utils.findRequiredViewAsType(source, R.id.recent_tab_add_profile_photo, "field '_addProfilePhoto'", AppCompatImageView.class);
    target._placeholderView = Utils.findRequiredViewAsType(source, R.id.recent_tab_avatar_placeholder, "field '_placeholderView'", TextView.class);
    target._menuEditProfileView = Utils.findRequiredViewAsType(source, R.id.recent_tab_edit_profile, "field '_menuEditProfileView'", TextView.class);
    target._avatarUploadProgressIndicator = Utils.findRequiredView(source, R.id.recent_tab_avatar_progress_indicator, "field '_avatarUploadProgressIndicator'");
    target._notificationSettings = Utils.findRequiredViewAsType(source, R.id.notifications_settings, "field '_notificationSettings'", RelativeLayout.class);
    target._signOut = Utils.findRequiredView(source, R.id.settings_sign_out, "field '_signOut'");
    target._featureFlippersGroup = Utils.findRequiredViewAsType(source, R.id.settings_feature_flippers_group, "field '_featureFlippersGroup'", Group.class);
    target._salesforceRootView = Utils.findRequiredView(source, R.id.salesforce_connect_root, "field '_salesforceRootView'");
    target._salesforceEmailView = Utils.findRequiredViewAsType(source, R.id.salesforce_connect_subtext, "field '_salesforceEmailView'", TextView.class);
    target._salesforceConnectButton = Utils.findRequiredViewAsType(source, R.id.salesforce_connect_connect_button, "field '_salesforceConnectButton'", Button.class);
    target._meetingNotificationsGroup = Utils.findRequiredViewAsType(source, R.id.settings_feature_meeting_notifications_group, "field '_meetingNotificationsGroup'", Group.class);
    target._meetingNotificationsSwitch = Utils.findRequiredViewAsType(source, R.id.settings_feature_meeting_notifications_switch, "field '_meetingNotificationsSwitch'", Switch.class);
    Utils.findRequiredView(source, R.id.button_clear_status, "method 'clearUserStatus'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clearUserStatus();
      }
    });
    Utils.findRequiredView(source, R.id.salesforce_connect_root, "method 'salesforceAccountClicked'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.salesforceAccountClicked();
      }
    });
    Utils.findRequiredView(source, R.id.salesforce_connect_connect_button, "method 'connectSalesforceAccount'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.connectSalesforceAccount();
      }
    });
    Utils.findRequiredView(source, R.id.settings_feature_flippers, "method 'showFeatureFlippers'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showFeatureFlippers();
      }
    });
    Utils.findRequiredView(source, R.id.notifications_settings, "method 'notificationSettingsClicked'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.notificationSettingsClicked();
      }
    });
    Utils.findRequiredView(source, R.id.recent_tab_add_profile_photo, "method 'onAvatarClickListener'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAvatarClickListener();
      }
    });
    Utils.findRequiredView(source, R.id.recent_tab_avatar, "method 'onAvatarClickListener'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAvatarClickListener();
      }
    });
    Utils.findRequiredView(source, R.id.recent_tab_avatar_placeholder, "method 'onAvatarClickListener'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAvatarClickListener();
      }
    });
    Utils.findRequiredView(source, R.id.recent_tab_edit_profile, "method 'onEditProfileClick'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEditProfileClick();
      }
    });
    Utils.findRequiredView(source, R.id.settings_version, "method 'onVersionClick'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVersionClick();
      }
    });
    Utils.findRequiredView(source, R.id.environment_debug_list_toggle, "method 'openSFEnvironmentSettings'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openSFEnvironmentSettings();
      }
    });
    Utils.findRequiredView(source, R.id.settings_sign_out, "method 'promptSignOut'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.promptSignOut();
      }
    });
    Utils.findRequiredView(source, R.id.settings_menu_help_center, "method 'showHelpCenter'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showHelpCenter();
      }
    });
    Utils.findRequiredView(source, R.id.settings_menu_status, "method 'showSystemStatus'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showSystemStatus();
      }
    });
    Utils.findRequiredView(source, R.id.voice_assist_additional_settings, "method 'showVoiceAssistAdditionalSettings'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showVoiceAssistAdditionalSettings();
      }
    });
    Utils.findRequiredView(source, R.id.set_status, "method 'startStatusUpdate'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startStatusUpdate();
      }
    });
    ((CompoundButton) Utils.findRequiredView(source, R.id.settings_feature_meeting_notifications_switch,
        "method 'meetingNotificationsSwitchChecked'")).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.meetingNotificationsSwitchChecked(button, checked);
      }
    });
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._featureFlippers = null;
    target._setStatusRootView = null;
    target._setStatusEmojiView = null;
    target._setStatusTextView = null;
    target._clearButton = null;
    target._versionNumber = null;
    target._menuNameView = null;
    target._menuEmailView = null;
    target._avatarView = null;
    target._trialView = null;
    target._dndToggle = null;
    target._vaToggle = null;
    target._addProfilePhoto = null;
    target._placeholderView = null;
    target._menuEditProfileView = null;
    target._avatarUploadProgressIndicator = null;
    target._notificationSettings = null;
    target._signOut = null;
    target._featureFlippersGroup = null;
    target._salesforceRootView = null;
    target._salesforceEmailView = null;
    target._salesforceConnectButton = null;
    target._meetingNotificationsGroup = null;
    target._meetingNotificationsSwitch = null;
  }
}
