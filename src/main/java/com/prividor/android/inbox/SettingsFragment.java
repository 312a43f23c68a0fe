/*
 * Renders the signed-in user's settings screen: profile name, address, avatar, status, trial
 * badge, Salesforce link, meeting-notification switch, and toggles for do-not-disturb and voice
 * assist. onCreateView binds the views and starts loading the DND and voice-assist end times on an
 * IO scheduler, delivered on the main thread, where each toggle is set and only then watched for
 * user changes. Toggle changes go to the two presenters made in onViewCreated, whose outcomes come
 * back as bus events (DndTimeEvent, DateTimeHolder) that update dndUntil and voiceAssistUntil and
 * keep the two modes exclusive. loadContent redraws the profile pieces from the store and runs
 * again on resume, on activity results and on bus events.
 */
package com.prividor.android.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.UserStatusUpdateActivity;
import com.prividor.android.api.Status;
import com.prividor.android.application.PrividorApplication;
import com.prividor.android.console.DebugConsoleActivity;
import com.prividor.android.permissions.PermissionHelper;
import com.prividor.android.permissions.VoiceAssistPermissionModalActivity;
import com.prividor.android.photos.ImageService;
import com.prividor.android.profile.ChangeAvatarDialogFragment;
import com.prividor.android.profile.EditProfileActivity;
import com.prividor.android.profile.TalkerStatusClient;
import com.prividor.android.profile.donotdisturb.DndMenuController;
import com.prividor.android.profile.donotdisturb.DndPreferences;
import com.prividor.android.profile.donotdisturb.DndTextFormatter;
import com.prividor.android.profile.donotdisturb.DndTimeEvent;
import com.prividor.android.salesforce.SalesforceAccountActivity;
import com.prividor.android.salesforce.SalesforceAuthActivity;
import com.prividor.android.salesforce.SalesforceEducationActivity;
import com.prividor.android.signup.EnvironmentSettingsActivity;
import com.prividor.android.voice.DateTimeHolder;
import com.prividor.android.voice.MessageItemBuilder;
import com.prividor.android.voice.MessageListItem;
import com.prividor.android.voice.PlaybackPromptDialog;
import com.prividor.android.voice.VoiceAssistManager;
import com.prividor.android.voice.VoiceAssistPrefs;
import com.prividor.android.voice.VoiceAssistStrings;
import com.prividor.android.widget.ToggleSetting;

import java.util.List;

import app.core.AccountManager;
import app.core.AnalyticsEvents;
import app.cache.query.ConversationStore;
import app.errors.EmptyOutcome;
import app.errors.RefreshResult;
import app.media.error.RemoveProfilePhotoEvent;
import app.media.error.AvatarUploadFinishedEvent;
import app.model2.Contact;
import app.model2.RequestInfo;
import app.registry.RequestManager;
import app.rx.ApiSubscriber;
import app.rx.SingleResultSubscriber;
import app.core.TaskScheduler.DebouncedTask;
import app.util.ActivityTransitions;
import app.util.Animations;
import app.util.AvatarBinder;
import app.util.DateTimes;
import app.util.DisplayUtils;
import app.util.MessageDialogFragment;
import app.util.RateLimiter;
import app.util.Toaster;
import app.util.UiUtils;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SettingsFragment extends InboxTabFragment implements ImageService.ActivityLauncher, MessageDialogFragment.PositiveListener
{
	/**
	 * Returned as is by hasFavoriteResults; nothing else here reads it.
	 */
	private static final int FAVORITE_RESULTS_COUNT = 4;
	/**
	 * Gates onVersionClick: the debug console opens only on a click for which tryAcquire returns
	 * true; built with 7 and 3000L.
	 */
	private final RateLimiter versionClickLimiter = new RateLimiter(7, 3000L);
	@BindView(R.id.settings_feature_flippers) View _featureFlippers;
	@BindView(R.id.set_status) View _setStatusRootView;
	@BindView(R.id.set_status_emoji) TextView _setStatusEmojiView;
	@BindView(R.id.set_status_text_view) TextView _setStatusTextView;
	@BindView(R.id.button_clear_status) ImageButton _clearButton;
	@BindView(R.id.settings_version) TextView _versionNumber;
	@BindView(R.id.recent_tab_display_name) TextView _menuNameView;
	@BindView(R.id.recent_tab_email) TextView _menuEmailView;
	@BindView(R.id.recent_tab_avatar) ImageView _avatarView;
	@BindView(R.id.recent_tab_trial_text_view) AppCompatTextView _trialView;
	@BindView(R.id.do_not_disturb_toggle) ToggleSetting _dndToggle;
	@BindView(R.id.voice_assist_toggle) ToggleSetting _vaToggle;
	@BindView(R.id.recent_tab_add_profile_photo) AppCompatImageView _addProfilePhoto;
	@BindView(R.id.recent_tab_avatar_placeholder) TextView _placeholderView;
	@BindView(R.id.recent_tab_edit_profile) TextView _menuEditProfileView;
	@BindView(R.id.recent_tab_avatar_progress_indicator) View _avatarUploadProgressIndicator;
	@BindView(R.id.notifications_settings) RelativeLayout _notificationSettings;
	@BindView(R.id.settings_sign_out) View _signOut;
	@BindView(R.id.settings_feature_flippers_group) Group _featureFlippersGroup;
	@BindView(R.id.salesforce_connect_root) View _salesforceRootView;
	@BindView(R.id.salesforce_connect_subtext) TextView _salesforceEmailView;
	@BindView(R.id.salesforce_connect_connect_button) Button _salesforceConnectButton;
	@BindView(R.id.settings_feature_meeting_notifications_group) Group _meetingNotificationsGroup;
	@BindView(R.id.settings_feature_meeting_notifications_switch) Switch _meetingNotificationsSwitch;

	/**
	 * Holds whatever getContactName returned, null until userIdAccessor delivers; passed to
	 * ChangeAvatarDialogFragment.newInstance.
	 */
	private String userId;
	/**
	 * Run through getApp().getDispatcher().execute in onViewCreated with a null input: process
	 * fetches the value and deliver stores it in userId.
	 */
	private DebouncedTask<Void, String> userIdAccessor = new DebouncedTask<Void, String>()
	{
		@Override
		public String process(Void input)
		{
			return getApp().getContactName();
		}

		@Override
		public void deliver(String result, Void input)
		{
			userId = result;
		}
	};
	/**
	 * End time of do-not-disturb, or null when it is off; the toggle observer and the DndTimeEvent
	 * handler compare against it to tell real changes from echoes of the current state.
	 */
	private DateTime dndUntil;
	/**
	 * End time of voice assist, or null when it is off; used the same way as dndUntil by the
	 * voice-assist observer and the DateTimeHolder handler.
	 */
	private DateTime voiceAssistUntil;
	private com.prividor.android.profile.donotdisturb.DndMenuController dndPresenter;
	private VoiceAssistManager voiceAssistPresenter;
	/**
	 * Created in onCreate and used only to delay the settings-view analytics call.
	 */
	private Handler handler;
	/**
	 * Keeps the runnable posted by onDiscoverShown so onDiscoverHidden can cancel it before it
	 * runs.
	 */
	private Runnable pendingRefresh;
	private Unbinder unbinder;
	/**
	 * Each loader drops the previous subscription before making a new one, so at most one observer
	 * per toggle is live.
	 */
	private Subscription dndToggleSubscription;
	private Subscription vaToggleSubscription;

	public SettingsFragment()
	{
		super(R.layout.fragment_settings);
	}

	public static SettingsFragment newInstance()
	{
		// The bundle is empty; the fragment takes no arguments.
		Bundle args = new Bundle();
		SettingsFragment fragment = new SettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private PermissionHelper getPermissions()
	{
		return getApp().getPermissionManager();
	}

	private void openDebugConsole()
	{
		startActivity(DebugConsoleActivity.createIntent(getActivity()));
		ActivityTransitions.slideRightToLeft(getActivity());
	}

	private void loadDndState()
	{
		// Reads the stored end time off the main thread; DndLoader receives it on the main thread.
		new DndPreferences().fetchDoNotDisturbUntil().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new DndLoader());
	}

	private void loadVoiceAssistState()
	{
		new VoiceAssistPrefs().observeUntilTime().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new VoiceAssistLoader());
	}

	private void enableVoiceAssist()
	{
		voiceAssistPresenter.showMenu();
	}

	/**
	 * Stores dndUntil before the view check, so the state is kept even if the view is already
	 * gone. The toggle is set from the loaded time before the new observer subscribes, so that
	 * setting is made before this load's observer listens.
	 */
	private class DndLoader extends SingleResultSubscriber<DateTime>
	{
		@Override
		public void onSuccess(DateTime dateTime)
		{
			dndUntil = dateTime;
			if (_dndToggle == null)
			{
				return;
			}
			updateDndToggle(dateTime);
			if (dndToggleSubscription != null)
			{
				dndToggleSubscription.unsubscribe();
			}
			dndToggleSubscription = _dndToggle.stateChanges().subscribe(new DndToggleObserver());
		}
	}

	private class VoiceAssistLoader extends SingleResultSubscriber<DateTime>
	{
		@Override
		public void onSuccess(DateTime dateTime)
		{
			voiceAssistUntil = dateTime;
			if (_vaToggle == null)
			{
				return;
			}
			updateVoiceAssistUi(dateTime);
			if (vaToggleSubscription != null)
			{
				vaToggleSubscription.unsubscribe();
			}
			vaToggleSubscription = _vaToggle.stateChanges().subscribe(new VoiceAssistToggleObserver());
		}
	}

	/**
	 * TextUtils.equals is null-safe, so a null subscription value counts as unpaid and shows the
	 * badge; only an exact "paid" hides it.
	 */
	private void updateTrialBadge()
	{
		if (TextUtils.equals(getStore().getSubscription(), "paid"))
		{
			_trialView.setVisibility(View.GONE);
		}
		else
		{
			_trialView.setBackgroundResource(R.drawable.trials_flag);
			_trialView.setVisibility(View.VISIBLE);
		}
		DisplayUtils.setFontFromResource(_trialView, 4);
	}

	private void updateEmailView(Contact user)
	{
		_menuEmailView.setText(user.getDisplayAddressOrAddress());
		// A user with no name has the address for a name (getDisplayName), shown once.
		_menuEmailView.setVisibility(user.getDisplayName().equals(user.getDisplayAddressOrAddress()) ? View.GONE : View.VISIBLE);
		DisplayUtils.setFontFromResource(_menuEmailView, 4);
	}

	private void updateNameView(Contact user)
	{
		_menuNameView.setText(user.getDisplayName());
		DisplayUtils.setFontFromResource(_menuNameView, 8);
	}

	private void updateStatusView(Contact user)
	{
		// A null user, or a user with no active status, falls to the else branch, which resets the
		// row to the "set status" prompt and hides the clear button.
		Status activeStatus = null;
		if (user != null)
		{
			activeStatus = user.getActiveStatus();
		}
		if (user != null && activeStatus != null)
		{
			_setStatusEmojiView.setText(user.getActiveStatus().getEmoji());
			_setStatusEmojiView.setVisibility(View.VISIBLE);
			_setStatusTextView.setText(user.getActiveStatus().getText());
			_clearButton.setVisibility(View.VISIBLE);
		}
		else
		{
			_setStatusEmojiView.setText("");
			_setStatusEmojiView.setVisibility(View.GONE);
			_setStatusTextView.setText(R.string.set_status);
			_clearButton.setVisibility(View.GONE);
		}
	}

	private void updateAvatarView(Contact user)
	{
		String userAvatarUrl = user.getAvatarUrl();
		// With no avatar URL, the avatar image is hidden and emptied and the placeholder is shown
		// instead.
		if (userAvatarUrl != null)
		{
			AvatarBinder.bindAvatar(null, _avatarView, user);
			_placeholderView.setVisibility(View.GONE);
			_addProfilePhoto.setImageResource(R.drawable.ic_photo_camera_border_light_gray_32dp);
		}
		else
		{
			DisplayUtils.setFontFromResource(_placeholderView, 4);
			_placeholderView.setVisibility(View.VISIBLE);
			_avatarView.setVisibility(View.GONE);
			_avatarView.setImageDrawable(null);
		}
		if (getApp().isProfilePhotoBusy())
		{

			// The visibility test keeps repeated loadContent calls from restarting the rotation
			// while an upload is still busy; once the upload ends, the else branch hides the
			// indicator and stops the animation.
			if (_avatarUploadProgressIndicator.getVisibility() != View.VISIBLE)
			{
				_avatarUploadProgressIndicator.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
				_avatarUploadProgressIndicator.startAnimation(animation);
				_addProfilePhoto.setImageResource(R.drawable.ic_photo_camera_border_light_gray_32dp);
			}
		}
		else
		{
			_avatarUploadProgressIndicator.setVisibility(View.GONE);
			_avatarUploadProgressIndicator.clearAnimation();
		}
	}

	private void setupAvatarViews()
	{

		UiUtils.setPressAlphaFeedback(_addProfilePhoto);
		// The camera icon turns blue only when the host activity is ItemEditable and reports
		// isEditable; otherwise it keeps its layout image.
		if (getActivity() instanceof ItemEditable && ((ItemEditable)getActivity()).isEditable())
		{
			_addProfilePhoto.setImageResource(R.drawable.ic_photo_camera_border_blue_32dp);
		}
		UiUtils.setPressAlphaFeedback(_placeholderView);
		UiUtils.setPressAlphaFeedback(_avatarView);
	}

	private void updateDndToggle(DateTime untilTime)
	{
		// The details text is set first, then the checked state is derived from the time: null
		// means unchecked, any time means checked.
		updateDndUi(untilTime);
		boolean checked = untilTime != null;
		_dndToggle.setChecked(checked);
	}

	/**
	 * Shows the formatted end time under the toggle, or hides the details when the time is null.
	 */
	private void updateDndUi(DateTime untilTime)
	{
		if (untilTime == null)
		{
			_dndToggle.hideDetails();
		}
		else
		{
			String string = DndTextFormatter.getShortText(getContext(), untilTime);
			_dndToggle.showDetails(string);
		}
	}

	/**
	 * Sets only the details text; updateVoiceAssistUi also sets the checked state.
	 */
	private void updateVoiceAssistToggle(DateTime untilTime)
	{
		if (untilTime == null)
		{
			_vaToggle.hideDetails();
		}
		else
		{
			String string = VoiceAssistStrings.untilText(getContext(), untilTime);
			_vaToggle.showDetails(string);
		}
	}

	private void updateVoiceAssistUi(DateTime untilTime)
	{
		updateVoiceAssistToggle(untilTime);
		boolean checked = untilTime != null;
		_vaToggle.setChecked(checked);
	}

	private void updateVersionAndToggles()
	{
		// The version comes from the application object held by AccountManager, so it does not
		// depend on this fragment's host activity.
		PrividorApplication a = (PrividorApplication) AccountManager.getInstance().getContext();
		String text = getContext().getResources().getString(R.string.settings_item_app_version, a.getVersionName());
		// " [DEBUG]" is appended whenever AccountManager.isAppForeground is true; the
		// feature-flipper row is shown whenever the app is in the background or not visible.
		if (AccountManager.isAppForeground())
		{
			text += " [DEBUG]";
		}
		if (AccountManager.isAppBackground() || !AccountManager.isAppVisible())
		{
			_featureFlippersGroup.setVisibility(View.VISIBLE);
		}
		// The meeting-notification row appears only with calendar read permission. setChecked may
		// fire meetingNotificationsSwitchChecked through the binding, which writes back the value
		// just read.
		if (getApp().getPermissionManager().hasReadCalendar())
		{
			_meetingNotificationsGroup.setVisibility(View.VISIBLE);
			_meetingNotificationsSwitch.setChecked(!getStore().isNextMeetingFeatureDisabled());
		}

		_versionNumber.setText(text);
		_versionNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.prividor_mediumGray));
		updateSalesforceSection();
		loadContent();
	}

	/**
	 * Connect button shown when no Salesforce account is stored. With an account, its address is
	 * shown and the row is clickable only when the account is detachable. salesforceAccountClicked
	 * checks the same flag again.
	 */
	protected void updateSalesforceSection()
	{
		if (getStore().getSalesforceAccount() == null)
		{
			_salesforceRootView.setClickable(false);
			_salesforceConnectButton.setVisibility(View.VISIBLE);
			_salesforceEmailView.setVisibility(View.GONE);
		}
		else
		{
			if (getApp().requireAccountData().isSalesforceAccountDetachable())
			{
				_salesforceRootView.setClickable(true);
			}
			_salesforceConnectButton.setVisibility(View.GONE);
			_salesforceEmailView.setText(getStore().getSalesforceAccount());
			_salesforceEmailView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * All store and app access in this fragment goes through the AccountManager singleton.
	 */
	@Override
	protected AccountManager getApp()
	{
		return AccountManager.getInstance();
	}

	@Override
	protected Context getContextOrApp()
	{
		return getApp().getContext();
	}

	@Override
	protected ConversationStore getStore()
	{
		// requireAccountData is what every getStore call here relies on.
		return getApp().requireAccountData();
	}

	/**
	 * Assumes the AccountManager context is the PrividorApplication; the cast fails otherwise.
	 */
	protected PrividorApplication getPrividorApp()
	{
		return (PrividorApplication)getContextOrApp();
	}

	@Override
	protected ListAdapter createSearchAdapter()
	{
		return null;
	}

	@Override public boolean isContentReady()
	{
		// True once the fragment is added, or while the app is in the foreground even if it is not
		// added. Guards the avatar dialog and the bus-triggered reloads.
		return isAdded() || getPrividorApp().isInForeground();
	}

	@Override protected int getMenuGroupId()
	{
		return 4;
	}

	private void cancelDnd()
	{
		// Does nothing when DND is already off. Otherwise it unchecks the toggle and hides the
		// details before asking the presenter to clear DND. Used when voice assist turns on.
		if (dndUntil == null)
		{
			return;
		}
		updateDndToggle(null);
		dndPresenter.clearDoNotDisturb();
	}

	private void cancelVoiceAssist()
	{
		// Mirrors cancelDnd for voice assist. Used when DND turns on; does nothing when voice
		// assist is already off.
		if (voiceAssistUntil == null)
		{
			return;
		}
		updateVoiceAssistUi(null);
		voiceAssistPresenter.turnOff();
	}

	@OnClick(R.id.button_clear_status) public void clearUserStatus()
	{
		// The local store and the row are cleared at once. The server call follows, and its result
		// and error are both ignored, so the row stays cleared whatever the request returns.
		AccountManager.getInstance().requireAccountData().updateConversationStatus(null);
		_clearButton.setVisibility(View.GONE);
		_setStatusTextView.setText(R.string.set_status);
		_setStatusEmojiView.setText("");
		_setStatusEmojiView.setVisibility(View.GONE);
		TalkerStatusClient client = new TalkerStatusClient();
		CompositeSubscription compositeSubscription = new CompositeSubscription();
		compositeSubscription.add(client.clearStatus().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> { }, error -> { }));
	}

	@OnClick(R.id.salesforce_connect_root) public void salesforceAccountClicked()
	{
		// A non-detachable account ignores the tap even when the row is clickable.
		if (!getApp().requireAccountData().isSalesforceAccountDetachable())
		{
			return;
		}
		startActivity(new Intent(getActivity(), SalesforceAccountActivity.class));
		ActivityTransitions.enterFromRight(getActivity());
	}

	@OnClick(R.id.salesforce_connect_connect_button) public void connectSalesforceAccount()
	{
		// Request code 2; a RESULT_OK reply opens the Salesforce education screen in
		// onActivityResult.
		startActivityForResult(new Intent(getActivity(), SalesforceAuthActivity.class), 2);
		ActivityTransitions.enterFromRight(getActivity());
	}

	@OnClick(R.id.settings_feature_flippers) public void showFeatureFlippers()
	{
		Intent intent = FeatureFlippersActivity.createIntent(getActivity());
		startActivity(intent);
		ActivityTransitions.enterFromBottom(getActivity());
	}

	public void getContactStore()
	{
		// Plays the bounce animation on the add-photo icon.
		Animations.bounce(_addProfilePhoto);
	}

	@Override public boolean isDiscoverVisible()
	{
		// This class's loadPermissions returns null, so here the result is false.
		View view = loadPermissions();
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 7, 11 and 17 are photo results, and the request code is
		// passed to the photo manager unchanged.
		if (requestCode == 7 || requestCode == 11 || requestCode == 17)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				AccountManager.getInstance().getPhotoManager().startProfilePhotoEdit(this, data, requestCode);
			}
		}

		else if (requestCode == 37)
		{
			// Code 37 is the target code set on the avatar dialog in onAvatarClickListener. Result
			// 47 carries the chosen image source: 11 launches ImageService.launchPendingIntent and
			// 7 picks an image. Any other value, including the default 0, does nothing.
			if (resultCode == 47)
			{
				// The avatar dialog reports which image source was chosen
				int resultMenuCode = data.getIntExtra("imageOriginCode", 0);
				if (resultMenuCode == 11)
				{
					ImageService.launchPendingIntent(this);
				}
				else if (resultMenuCode == 7)
				{
					ImageService.pickImage(this);
				}
			}
			else if (resultCode == Activity.RESULT_OK)
			{
				loadContent();
			}
		}

		else if (requestCode == 2 && resultCode == Activity.RESULT_OK)
		{
			Intent i = SalesforceEducationActivity.createIntent(getActivity());
			startActivity(i);
		}

		else if (requestCode == 16)
		{
			// Code 16 comes back from the permission modal started in onRequestPermissionsResult:
			// result 291 opens the voice-assist menu, and any other result turns the toggle back
			// off.
			if (resultCode == 291)
			{
				enableVoiceAssist();
			}
			else
			{
				_vaToggle.setChecked(false);
			}
		}
		else if (requestCode == 100)
		{
			loadContent();
		}
	}

	protected void saveListPosition()
	{
		// Opens the voice-assist menu when microphone, storage and phone access are held;
		// otherwise it asks for them, and onRequestPermissionsResult handles the reply for request
		// code 16.
		PermissionHelper permissionHelper = getPermissions();
		if (permissionHelper.hasMicrophoneStoragePhone())
		{
			enableVoiceAssist();
		}
		else
		{
			permissionHelper.requestStorageAudioPhone(this);
		}
	}

	/**
	 * Acts only when the toggle disagrees with voiceAssistUntil. Switching on while it is null
	 * runs the permission check; switching off while it is set calls turnOff. Any other state
	 * change, such as a toggle set to match the current state, does nothing.
	 */
	private class VoiceAssistToggleObserver extends ApiSubscriber<Boolean>
	{
		@Override
		public void onNext(Boolean aBoolean)
		{
			if (aBoolean && voiceAssistUntil == null)
			{
				saveListPosition();
			}
			else if (!aBoolean && voiceAssistUntil != null)
			{
				voiceAssistPresenter.turnOff();
			}
		}
	}

	/**
	 * Same rule as the voice-assist observer: checked while dndUntil is null opens the DND menu,
	 * unchecked while it is set clears DND, and anything else is ignored.
	 */
	private class DndToggleObserver extends ApiSubscriber<Boolean>
	{
		@Override
		public void onNext(Boolean aBoolean)
		{
			if (aBoolean && dndUntil == null)
			{
				dndPresenter.showDoNotDisturbMenu();
			}
			else if (!aBoolean && dndUntil != null)
			{
				dndPresenter.clearDoNotDisturb();
			}
		}
	}

	@OnCheckedChanged(R.id.settings_feature_meeting_notifications_switch) public void meetingNotificationsSwitchChecked(CompoundButton switchButton,
																							  boolean checked)
	{
		// Writes the switch state straight to the store, with no confirmation or rollback.
		if (checked)
		{
			getStore().enableNextMeetingFeature();
		}
		else
		{
			getStore().setMeetingFeatureDisabled();
		}
	}

	// region view events
	@Override public void onPositiveClick(androidx.fragment.app.DialogFragment dialog)
	{
		// Positive button of the sign-out dialog built in promptSignOut; signs out at once.
		PrividorApplication.signOut();
	}

	@OnClick(R.id.notifications_settings) public void notificationSettingsClicked()
	{
		// Opens the system notification settings for this app's package, found through the host
		// activity.
		startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("android.provider.extra.APP_PACKAGE", getActivity().getPackageName()));
		ActivityTransitions.enterFromRight(getActivity());
	}

	@OnClick({R.id.recent_tab_add_profile_photo, R.id.recent_tab_avatar, R.id.recent_tab_avatar_placeholder}) public void onAvatarClickListener()
	{
		// The tag lookup keeps a second tap from stacking another avatar dialog. Target code 37
		// routes the dialog's result to onActivityResult.
		if (isContentReady())
		{

			if (getActivity().getSupportFragmentManager().findFragmentByTag(ChangeAvatarDialogFragment.TAG) == null)
			{
				final ChangeAvatarDialogFragment changeAvatarFrag = ChangeAvatarDialogFragment.newInstance(this, userId);
				changeAvatarFrag.setTargetFragment(SettingsFragment.this, 37);
				changeAvatarFrag.show(getFragmentManager(), ChangeAvatarDialogFragment.TAG);
			}
		}
	}

	@OnClick(R.id.recent_tab_edit_profile) public void onEditProfileClick()
	{
		// 91 is sent both as the entry-source extra and as the request code.
		int PROFILE_FIELD_CHANGED = 91;
		Intent intent = EditProfileActivity.createIntent(getActivity());
		intent.putExtra("profile_entry_source_extra", PROFILE_FIELD_CHANGED);
		startActivityForResult(intent, PROFILE_FIELD_CHANGED);
		ActivityTransitions.slideRightToLeft(getActivity());
	}

	@OnClick(R.id.settings_version) public void onVersionClick()
	{
		// Clicks refused by the limiter are dropped silently.
		if (versionClickLimiter.tryAcquire())
		{
			openDebugConsole();
		}
	}

	@OnClick(R.id.environment_debug_list_toggle) public void openSFEnvironmentSettings()
	{
		Intent environmentSettingsView = new Intent(getActivity(), EnvironmentSettingsActivity.class);
		startActivity(environmentSettingsView);
		ActivityTransitions.slideRightToLeft(getActivity());
	}

	@OnClick(R.id.settings_sign_out) public void promptSignOut()
	{
		// The dialog is shown through the child fragment manager. This fragment implements
		// MessageDialogFragment.PositiveListener, whose onPositiveClick signs out.
		MessageDialogFragment.AlertDialogBuilder alertDialogBuilder = new MessageDialogFragment.AlertDialogBuilder(getActivity());
		alertDialogBuilder.setTitle(R.string.sign_out_dialog_title);
		alertDialogBuilder.setMessage(R.string.sign_out_dialog_message);
		alertDialogBuilder.setNegativeButton(R.string.cancel);
		alertDialogBuilder.setPositiveButton(R.string.sign_out_dialog_ok);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.build().show(getChildFragmentManager(), MessageDialogFragment.TAG);
	}

	@OnClick(R.id.settings_menu_help_center) public void showHelpCenter()
	{
		// The URL comes from a string resource and is opened by whatever handles ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_center_url))));
	}

	@OnClick(R.id.settings_menu_status) public void showSystemStatus()
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.system_status_url))));
	}

	@OnClick(R.id.voice_assist_additional_settings) public void showVoiceAssistAdditionalSettings()
	{
		startActivity(new Intent(getActivity(), VoiceAssistAdditionalSettingsActivity.class));
	}

	@OnClick(R.id.set_status) public void startStatusUpdate()
	{
		// 0x64 is 100, the code handled at the end of onActivityResult.
		startActivityForResult(UserStatusUpdateActivity.createIntent(getActivity()), 0x64);
	}

	@Override public void onResume()
	{
		super.onResume();
		// DND is reloaded only while its toggle is bound and visible; voice assist is reloaded in
		// setUserVisibleHint instead.
		if (_dndToggle != null && _dndToggle.getVisibility() == View.VISIBLE)
		{
			loadDndState();
		}
		updateStatusView(getStore().getCurrentContact());
		loadContent();
	}

	@Override public void onPause()
	{
		super.onPause();
		// Stops bus events here, so the onEventMainThread handlers receive nothing while paused.
		getApp().getEventBus().unregister(this);
	}

	@Override
	public void loadContent()
	{
		// Skipped when detached or when the account is not verified. Apart from updateStatusView,
		// the update methods read the contact without a null check, so they rely on
		// getCurrentContact returning one here.
		if (getActivity() == null || getApp().isNotVerified())
		{
			return;
		}
		Contact user = getStore().getCurrentContact();
		updateAvatarView(user);
		updateNameView(user);
		updateEmailView(user);
		updateTrialBadge();
		updateSalesforceSection();
		updateStatusView(user);
	}
	// endregion

	// region Event bus callbacks
	public void onEventMainThread(RefreshResult e)
	{
		// Redraws after a refresh result, but only while isContentReady holds.
		if (isContentReady())
		{
			loadContent();
		}
	}

	public void onEventMainThread(RemoveProfilePhotoEvent event)
	{
		// Removes the photo and redraws without checking isContentReady first.
		getApp().removeProfilePhoto();
		loadContent();
	}

	public void onEventMainThread(AvatarUploadFinishedEvent event)
	{
		// Redraws so updateAvatarView re-reads isProfilePhotoBusy and can hide the upload
		// indicator.
		if (isContentReady())
		{
			loadContent();
		}
	}

	public void onEventMainThread(EmptyOutcome event)
	{
		// Same guarded redraw as for a refresh result.
		if (isContentReady())
		{
			loadContent();
		}
	}

	/**
	 * A DND change carries its end time, or null when DND is off, and is compared with dndUntil to
	 * pick one of four cases. Both null only unchecks the toggle. A null time over a stored one
	 * means DND ended: clear the field, show a toast and hide the details. A time over a null one
	 * means DND began: store it, show a toast and the details, then end voice assist, since the
	 * two modes are kept mutually exclusive. When both are set, the last branch runs only if
	 * DateTimes.datesDiffer reports no difference.
	 */
	public void onEventMainThread(DndTimeEvent event)
	{
		DateTime doNotDisturbUntil = event.getTime();
		if (doNotDisturbUntil == null && dndUntil == null)
		{
			_dndToggle.setChecked(false);
		}
		else if (doNotDisturbUntil == null)
		{
			dndUntil = null;
			String msg = getString(R.string.do_not_disturb_turned_off_toast);
			Toaster.showShortToast(getContext(), msg);
			updateDndUi(doNotDisturbUntil);
		}
		else if (dndUntil == null)
		{
			DateTime newDoNotDisturbUntil = doNotDisturbUntil;
			dndUntil = newDoNotDisturbUntil;
			String msg = DndTextFormatter.getUntilText(getContext(), doNotDisturbUntil);
			Toaster.showShortToast(getContext(), msg);
			updateDndUi(doNotDisturbUntil);
			// Turning DND on ends voice assist.
			cancelVoiceAssist();
		}
		else if (!DateTimes.datesDiffer(doNotDisturbUntil, dndUntil))
		{
			dndUntil = doNotDisturbUntil;
			updateDndUi(dndUntil);
		}
	}

	/**
	 * Voice-assist version of the DND event handler, with the same four cases. On turn-off it also
	 * unchecks the toggle. On turn-on it ends DND, then either shows a non-cancelable playback
	 * prompt or, when nothing is waiting, a toast with the end time.
	 */
	public void onEventMainThread(DateTimeHolder event)
	{
		DateTime untilTime = event.getTime();
		if (untilTime == null && voiceAssistUntil == null)
		{
			_vaToggle.setChecked(false);
		}
		else if (untilTime == null)
		{
			voiceAssistUntil = null;
			String msg = getString(R.string.voice_assist_turned_off_toast);
			Toaster.showShortToast(getContext(), msg);
			updateVoiceAssistToggle(null);
			_vaToggle.setChecked(false);
		}
		else if (voiceAssistUntil == null)
		{
			DateTime newVoiceAssistUntil = untilTime;
			voiceAssistUntil = newVoiceAssistUntil;
			updateVoiceAssistToggle(newVoiceAssistUntil);
			cancelDnd();
			PlaybackPromptDialog fragment = new PlaybackPromptDialog();
			fragment.setCancelable(false);
			MessageItemBuilder messageItemBuilder = new MessageItemBuilder(AccountManager.getInstance().getAccountData());
			List<MessageListItem> items = messageItemBuilder.buildItems();
			RequestManager messageQueries = RequestManager.getInstance();
			List<RequestInfo> requests = messageQueries.getPendingRequests();
			// A null list counts as zero. Example: 3 message items and 2 pending requests make the
			// prompt count 5, while 0 and 0 shows the toast instead.
			if ((items != null && items.size() > 0) || (requests != null && requests.size() > 0))
			{
				int itemCount = items != null ? items.size() : 0;
				int requestCount = requests != null ? requests.size() : 0;
				fragment.setCount(itemCount + requestCount);
				fragment.show(getFragmentManager(), "PromptMessageDialogFragment");
			}
			else
			{
				String msg = VoiceAssistStrings.turnedOnText(getContext(), untilTime);
				Toaster.showShortToast(getContext(), msg);
			}
		}
		else if (!DateTimes.datesDiffer(untilTime, voiceAssistUntil))
		{
			voiceAssistUntil = untilTime;
			updateVoiceAssistUi(voiceAssistUntil);
		}
	}
	// endregion
	// region Fragment lifecycle methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created in onCreate, so it is tied to the looper of the thread running onCreate,
		// normally the main one.
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Binding must come before the loaders and view updates, which all touch bound fields. The
		// loader results are posted to the main thread, so they arrive after onViewCreated has
		// created the presenters their observers call.
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		unbinder = ButterKnife.bind(this, view);
		loadVoiceAssistState();
		loadDndState();
		setupAvatarViews();
		updateVersionAndToggles();
		return view;
	}

	@Override public void onDestroyView()
	{
		super.onDestroyView();
		// After this, bound fields are cleared, which is what the null checks in the loaders and
		// setUserVisibleHint detect.
		unbinder.unbind();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Starts filling userId; the avatar dialog gets null if it opens before delivery.
		getApp().getDispatcher().execute(userIdAccessor, null);
		// Presenters are made once per fragment instance and kept when the view is recreated,
		// since only null is tested.
		if (dndPresenter == null)
		{
			dndPresenter = new DndMenuController(getContext(), getApp().getEventBus());
		}
		if (voiceAssistPresenter == null)
		{
			voiceAssistPresenter = new VoiceAssistManager(getContext(), getApp().getEventBus());
		}
	}
	// endregion
	// region Permissions code

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only code 16, the voice-assist permission request, is handled. If all are granted the
		// menu opens. Otherwise the explanation modal starts with the same code, and
		// onActivityResult handles its reply.
		if (requestCode != 16)
		{
			return;
		}
		if (getPermissions().allGranted(grantResults))
		{
			enableVoiceAssist();
		}
		else
		{
			startActivityForResult(VoiceAssistPermissionModalActivity.createIntent(getActivity()), 16);
		}
	}
	// endregion

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			// Each state is reloaded on becoming visible only while its toggle is bound and shown,
			// so a call before onCreateView or after onDestroyView does nothing.
			if (_vaToggle != null && _vaToggle.getVisibility() == View.VISIBLE)
			{
				loadVoiceAssistState();
			}
			if (_dndToggle != null && _dndToggle.getVisibility() == View.VISIBLE)
			{
				loadDndState();
			}
		}
	}

	@Override
	public void onDiscoverShown()
	{
		// The analytics call runs after a 700 delay unless onDiscoverHidden cancels it first.
		handler.postDelayed(pendingRefresh = AnalyticsEvents::trackSettingsView, 700L);
	}

	@Override
	public void onDiscoverHidden()
	{
		Runnable refresher = pendingRefresh;
		if (refresher != null)
		{
			handler.removeCallbacks(refresher);
			pendingRefresh = null;
		}
	}

	@Override public int hasFavoriteResults()
	{
		// Always 4.
		return FAVORITE_RESULTS_COUNT;
	}

	@Override public View loadPermissions()
	{
		// Always null, which makes isDiscoverVisible return false.
		return null;
	}
}
