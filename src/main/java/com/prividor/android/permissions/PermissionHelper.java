/*
 * Wraps Android runtime-permission checks and requests for an activity or fragment. When the app
 * is not in the background, the single-permission has* methods ask ContextCompat whether one
 * permission is granted for the stored context. Combined checks build on these, treating storage
 * as held when either read or write is granted and location as held when either fine or coarse is
 * granted. The missing* methods turn those checks into the array of permission strings still to
 * ask for, and most request* methods first set a matching "requested" flag on the account data
 * from AccountManager, then pass the array with a fixed request code to the fragment or activity.
 * The shouldShow*Rationale methods combine grant state with the platform's rationale flag, and the
 * is*StateChanged methods compare that result with the stored "rationale shown" flag for the same
 * group.
 */
package com.prividor.android.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prividor.android.R;
import com.prividor.android.calling.CallingPermissionModalActivity;

import app.core.AccountManager;
import app.core.AppLogger;
import app.core.util.Lists;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class PermissionHelper {
  private PermissionChecker fallback;
  /**
   * Fixed at construction and used for the permission checks, for resolving string resources in
   * the rationale messages, for the telephony feature query and for the package name in
   * openAppSettings.
   */
  private final Context context;

  public PermissionHelper(Context context) {
    this.context = context;
  }

  /**
   * Forwards to Fragment.requestPermissions, so the outcome arrives in that fragment's
   * onRequestPermissionsResult under requestCode. validatePermissions runs first so a subclass
   * sees the exact array before anything is asked.
   */
  protected void requestFragmentPermissions(Fragment fragment, int requestCode, String... permissions) {
    validatePermissions(permissions);
    if (AccountManager.isAppBackground()) {
      fallback.requestPermissions(permissions);
      throw null;
    }
    fragment.requestPermissions(permissions, requestCode);
  }

  /**
   * Activity counterpart: ActivityCompat.requestPermissions delivers the outcome to the activity's
   * onRequestPermissionsResult under requestCode.
   */
  protected void requestActivityPermissions(Activity activity, int requestCode, String... permissions) {
    validatePermissions(permissions);
    if (AccountManager.isAppBackground()) {
      fallback.requestPermissions(permissions);
      throw null;
    }
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  // Hook for subclasses; does nothing by default.
  protected void validatePermissions(String[] permissions) {}

  protected boolean hasMicrophone() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.RECORD_AUDIO);
      throw null;
    }
    // Only PERMISSION_GRANTED counts as held; any other status, such as denied, makes this false.
    // The other single-permission checks below follow the same pattern with their own permission.
    return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  protected boolean hasCamera() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.CAMERA);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  protected boolean hasCoarseLocation() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  protected boolean hasFineLocation() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Either location precision is enough. Fine is checked first, and coarse is checked only when
   * fine is missing, because of short-circuit evaluation.
   */
  private boolean hasAnyLocation() {
    return hasFineLocation() || hasCoarseLocation();
  }

  /**
   * Any one of read contacts, write contacts or get accounts makes this true. For example, with
   * only GET_ACCOUNTS granted it still returns true.
   */
  public boolean hasAnyContactsPermission() {
    return hasReadContacts() || hasWriteContacts() || hasAccountsPermission();
  }

  public boolean hasAccountsPermission() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.GET_ACCOUNTS);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
  }

  protected boolean hasReadContacts() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.READ_CONTACTS);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
  }

  public boolean hasReadCalendar() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.READ_CALENDAR);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
  }

  protected boolean hasReadStorage() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  protected boolean hasWriteStorage() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  protected boolean hasWriteContacts() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.WRITE_CONTACTS);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
  }

  public boolean hasPhoneState() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.READ_PHONE_STATE);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Reports whether the device declares the telephony hardware feature; it does not depend on any
   * permission grant.
   */
  public boolean isTelephonyAvailable() {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
  }

  public boolean hasCallPhone() {
    if (AccountManager.isAppBackground()) {
      fallback.hasPermission(Manifest.permission.CALL_PHONE);
      throw null;
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The storage half passes with read or write alone, because hasStoragePermission accepts either.
   */
  public boolean hasCameraAndStorage() {
    return hasCamera() && hasStoragePermission();
  }

  public boolean hasCameraStorageMicrophone() {
    return hasCamera() && hasStoragePermission() && hasMicrophone();
  }

  public boolean hasLocationAndStorage() {
    return hasAnyLocation() && hasStoragePermission();
  }

  public boolean hasLocation() {
    return hasAnyLocation();
  }

  /**
   * Storage counts as held when either write or read is granted. A device with only
   * READ_EXTERNAL_STORAGE granted therefore passes every combined check here that includes
   * storage.
   */
  private boolean hasStoragePermission() {
    return hasWriteStorage() || hasReadStorage();
  }

  public boolean hasStorage() {
    return hasStoragePermission();
  }

  /**
   * Marks contacts as requested only for a verified account, then lists what is still missing.
   * requestContacts calls this before requesting, so the flag is stored before the request is
   * made.
   */
  private String[] syncMissingContacts() {
    AccountManager mgr = AccountManager.getInstance();
    if (mgr.isVerified()) {
      mgr.requireAccountData().setContactsRequested(true);
    }

    return missingContacts();
  }

  /**
   * Sets the audio-requested flag without the verification check that syncMissingContacts applies,
   * then returns the missing storage and audio permissions.
   */
  private String[] syncMissingStorageAudio() {
    AccountManager.getInstance().requireAccountData().setAudioRequested(true);

    return missingStorageAudio();
  }

  /**
   * Same order as the other sync helpers: the flag is stored first, then the still-missing
   * storage, audio and phone-state permissions are computed.
   */
  private String[] syncMissingStorageAudioPhone() {
    AccountManager.getInstance().requireAccountData().setStorageAudioPhoneRequested(true);

    return missingStorageAudioPhone();
  }

  public boolean hasCameraMicrophonePhone() {
    return hasCamera() && hasMicrophone() && hasPhoneState();
  }

  public boolean hasMicrophoneStoragePhone() {
    return hasMicrophone() && hasStoragePermission() && hasPhoneState();
  }

  public boolean hasMicrophoneAndPhone() {
    return hasMicrophone() && hasPhoneState();
  }

  public boolean hasMicrophoneAndStorage() {
    return hasMicrophone() && hasStoragePermission();
  }

  /**
   * Takes grant results as delivered to onRequestPermissionsResult. It returns false at the first
   * entry that is not granted, and true for an empty array.
   */
  public boolean allGranted(int[] permissions) {
    for (int permission : permissions) {
      if (permission != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Launches the calling permission modal with request code 10. When a fragment is given, it
   * starts from the fragment so onActivityResult is delivered there; otherwise the activity
   * receives the result.
   */
  public void startPermissionModal(Activity activity, Fragment fragment) {
    Intent intent = CallingPermissionModalActivity.createIntent(activity);
    if (fragment != null) {
      fragment.startActivityForResult(intent, 10);
    } else {
      activity.startActivityForResult(intent, 10);
    }
  }

  protected boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
    if (AccountManager.isAppBackground()) {
      this.fallback.shouldShowRationale(permission);
      throw null;
    }
    return fragment.shouldShowRequestPermissionRationale(permission);
  }

  protected boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
    if (AccountManager.isAppBackground()) {
      this.fallback.shouldShowRationale(permission);
      throw null;
    }
    return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
  }

  /**
   * Targets the app-details settings screen for this package, identified by a "package:" URI built
   * from the stored context.
   */
  public void openAppSettings(Activity activity) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.parse("package:" + context.getPackageName());
    intent.setData(uri);

    // If no activity resolves the details screen, it tries the general applications settings list
    // instead, and returns without launching anything when that also fails to resolve. When the
    // app is reported in the background, this check is skipped and the details intent is started
    // directly.
    if (!AccountManager.isAppBackground() && intent.resolveActivity(activity.getPackageManager()) == null) {
      // Best effort to open system settings
      intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
      if (intent.resolveActivity(activity.getPackageManager()) != null) {
        activity.startActivity(intent);
      }
      return;
    }

    activity.startActivity(intent);
  }

  /**
   * Both overloads use request code 6, so the caller's result handler sees the same code from
   * either path.
   */
  public void requestContacts(Activity activity) {
    requestActivityPermissions(activity, 6, syncMissingContacts());
  }

  public void requestContacts(Fragment fragment) {
    requestFragmentPermissions(fragment, 6, syncMissingContacts());
  }

  /**
   * True only when no contacts permission is held and the platform reports a rationale for all
   * three of read, write and accounts; a rationale flag for just one of them is not enough.
   */
  private boolean shouldShowContactsRationale(Activity activity) {
    return !hasAnyContactsPermission()
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CONTACTS)
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS);
  }

  /**
   * Collects labels for camera, storage and microphone in that fixed order, then picks the one-,
   * two- or three-label message by count. For example, with camera granted but storage and
   * microphone missing, the two-label message receives storage then microphone.
   */
  public String getCameraRationaleMessage() {
    List<String> toGrant = Lists.newArrayList();
    if (!hasCamera()) {
      toGrant.add(context.getString(R.string.permissions_camera));
    }
    if (!hasStoragePermission()) {
      toGrant.add(context.getString(R.string.permissions_storage));
    }

    if (!hasMicrophone()) {
      toGrant.add(context.getString(R.string.permissions_microphone));
    }

    switch (toGrant.size()) {
      case 1:
        return context.getString(R.string.camera_permissions_message_one, toGrant.get(0));
      case 2:
        return context.getString(R.string.camera_permissions_message_two, toGrant.get(0), toGrant.get(1));
    }

    return context.getString(R.string.camera_permissions_message_three,
        toGrant.get(0), toGrant.get(1), toGrant.get(2));
  }

  /**
   * Storage is listed before microphone. One missing item uses the one-label message; otherwise
   * the two-label message is used.
   */
  public String getAudioRationaleMessage() {
    List<String> toGrant = Lists.newArrayList();
    if (!hasStoragePermission()) {
      toGrant.add(context.getString(R.string.permissions_storage));
    }

    if (!hasMicrophone()) {
      toGrant.add(context.getString(R.string.permissions_microphone));
    }

    switch (toGrant.size()) {
      case 1:
        return context.getString(R.string.audio_permissions_message_one, toGrant.get(0));
    }

    return context.getString(R.string.audio_permissions_message_two, toGrant.get(0), toGrant.get(1));
  }

  /**
   * Storage comes first, then location. Location is added only when neither fine nor coarse is
   * granted.
   */
  public String getStorageLocationRationaleMessage() {
    List<String> toGrant = Lists.newArrayList();
    if (!hasStoragePermission()) {
      toGrant.add(context.getString(R.string.permissions_storage));
    }
    if (!hasAnyLocation()) {
      toGrant.add(context.getString(R.string.permissions_location));
    }

    switch (toGrant.size()) {
      case 1:
        return context.getString(R.string.location_permissions_message_one, toGrant.get(0));
    }

    return context.getString(R.string.location_permissions_message_two, toGrant.get(0), toGrant.get(1));
  }

  /**
   * Storage is requested as the WRITE and READ pair whenever neither is held. For example, with
   * camera granted and no storage, the result is [WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE];
   * when everything is granted, the array is empty.
   */
  protected String[] missingCameraStorage() {
    List<String> perms = new ArrayList<>();
    if (!hasCamera()) {
      perms.add(Manifest.permission.CAMERA);
    }
    if (!hasStoragePermission()) {
      perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    return perms.toArray(new String[perms.size()]);
  }

  /**
   * Order is the storage pair, then RECORD_AUDIO. For example, with storage held and only the
   * microphone missing, the result is [RECORD_AUDIO].
   */
  protected String[] missingStorageAudio() {
    List<String> perms = new ArrayList<>();
    if (!hasStoragePermission()) {
      perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    if (!hasMicrophone()) {
      perms.add(Manifest.permission.RECORD_AUDIO);
    }

    return perms.toArray(new String[perms.size()]);
  }

  /**
   * Camera, microphone and phone state are each checked and added independently, in that order.
   */
  protected String[] missingCameraAudioPhone() {
    List<String> perms = new ArrayList<>();
    if (!hasCamera()) {
      perms.add(Manifest.permission.CAMERA);
    }
    if (!hasMicrophone()) {
      perms.add(Manifest.permission.RECORD_AUDIO);
    }
    if (!hasPhoneState()) {
      perms.add(Manifest.permission.READ_PHONE_STATE);
    }

    return perms.toArray(new String[perms.size()]);
  }

  /**
   * For example, with storage and microphone held but phone state missing, the result is
   * [READ_PHONE_STATE]; with nothing held, it has four entries.
   */
  protected String[] missingStorageAudioPhone() {
    List<String> perms = new ArrayList<>();
    if (!hasStoragePermission()) {
      perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    if (!hasMicrophone()) {
      perms.add(Manifest.permission.RECORD_AUDIO);
    }
    if (!hasPhoneState()) {
      perms.add(Manifest.permission.READ_PHONE_STATE);
    }

    return perms.toArray(new String[perms.size()]);
  }

  /**
   * With nothing granted, the result is [CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE,
   * RECORD_AUDIO].
   */
  protected String[] missingCameraStorageAudio() {
    List<String> perms = new ArrayList<>();
    if (!hasCamera()) {
      perms.add(Manifest.permission.CAMERA);
    }
    if (!hasStoragePermission()) {
      perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    if (!hasMicrophone()) {
      perms.add(Manifest.permission.RECORD_AUDIO);
    }

    return perms.toArray(new String[perms.size()]);
  }

  /**
   * When neither location precision is held, both fine and coarse are asked for, followed by the
   * storage pair if storage is also missing.
   */
  protected String[] missingLocationStorage() {
    List<String> perms = new ArrayList<>();
    if (!hasAnyLocation()) {
      perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
      perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    if (!hasStoragePermission()) {
      perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    return perms.toArray(new String[perms.size()]);
  }

  protected String[] missingAudioPhone() {
    List<String> perms = new ArrayList<>();
    if (!hasMicrophone()) {
      perms.add(Manifest.permission.RECORD_AUDIO);
    }
    if (!hasPhoneState()) {
      perms.add(Manifest.permission.READ_PHONE_STATE);
    }

    return perms.toArray(new String[perms.size()]);
  }

  /**
   * Asks only for coarse location, and adds nothing when fine alone is already granted, because
   * hasAnyLocation accepts either precision.
   */
  protected String[] missingCoarseLocation() {
    List<String> perms = new ArrayList<>();
    if (!hasAnyLocation()) {
      perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    return perms.toArray(new String[perms.size()]);
  }

  /**
   * Unlike the grouped storage and location lists, each contacts permission is checked and added
   * on its own. For example, with only WRITE_CONTACTS granted, the result is [READ_CONTACTS,
   * GET_ACCOUNTS].
   */
  protected String[] missingContacts() {
    List<String> perms = new ArrayList<>();
    if (!hasReadContacts()) {
      perms.add(Manifest.permission.READ_CONTACTS);
    }
    if (!hasWriteContacts()) {
      perms.add(Manifest.permission.WRITE_CONTACTS);
    }
    if (!hasAccountsPermission()) {
      perms.add(Manifest.permission.GET_ACCOUNTS);
    }

    return perms.toArray(new String[perms.size()]);
  }

  /**
   * True if any group is both missing and rationale-worthy. Camera and microphone each need their
   * own single flag, while storage needs both the write and read flags. Short-circuiting means the
   * rationale is consulted only for groups not yet held.
   */
  public boolean shouldShowCameraAudioStorageRationale(Fragment fragment) {
    return (!hasCamera() && shouldShowRequestPermissionRationale(fragment, Manifest.permission.CAMERA))
        || (!hasMicrophone() && shouldShowRequestPermissionRationale(fragment, Manifest.permission.RECORD_AUDIO))
        || (!hasStoragePermission()
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.READ_EXTERNAL_STORAGE));
  }

  /**
   * Camera needs its own rationale flag, while storage needs both write and read flags. Either
   * group alone can make this true.
   */
  public boolean shouldShowCameraStorageRationale(Activity activity) {
    return (!hasCamera() && shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA))
        || (!hasStoragePermission()
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE));
  }

  public boolean shouldShowCameraStorageRationale(Fragment fragment) {
    return (!hasCamera() && shouldShowRequestPermissionRationale(fragment, Manifest.permission.CAMERA))
        || (!hasStoragePermission()
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.READ_EXTERNAL_STORAGE));
  }

  /**
   * Any of the three groups can trigger this: microphone, the storage pair (both flags), or phone
   * state.
   */
  protected boolean shouldShowAudioStorageOrPhoneRationale(Activity activity) {
    return (!hasMicrophone() && shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
        || (!hasStoragePermission()
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
        || (!hasPhoneState()
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE));
  }

  public boolean shouldShowAudioStorageRationale(Fragment fragment) {
    return (!hasMicrophone() && shouldShowRequestPermissionRationale(fragment, Manifest.permission.RECORD_AUDIO))
        || (!hasStoragePermission()
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.READ_EXTERNAL_STORAGE));
  }

  /**
   * Passes the grant gate when either microphone or phone state is missing, but consults only the
   * RECORD_AUDIO rationale flag.
   */
  public boolean shouldShowAudioRationale(Fragment fragment) {
    return !hasMicrophoneAndPhone() && shouldShowRequestPermissionRationale(fragment, Manifest.permission.RECORD_AUDIO);
  }

  public boolean shouldShowCallPhoneRationale(Fragment fragment) {
    return !hasCallPhone() && shouldShowRequestPermissionRationale(fragment, Manifest.permission.CALL_PHONE);
  }

  public boolean shouldShowCallPhoneRationale(Activity activity) {
    return !hasCallPhone() && shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE);
  }

  /**
   * Requires storage to be unheld and a rationale for both write and read; one flag alone returns
   * false.
   */
  protected boolean shouldShowStorageRationale(Fragment fragment) {
    return !hasStoragePermission()
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  /**
   * The location side needs both fine and coarse rationale flags, just as the storage side needs
   * both write and read flags.
   */
  protected boolean shouldShowLocationStorageRationale(Fragment fragment) {
    return (!hasAnyLocation()
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.ACCESS_FINE_LOCATION)
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.ACCESS_COARSE_LOCATION))
        || (!hasStoragePermission()
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && shouldShowRequestPermissionRationale(fragment, Manifest.permission.READ_EXTERNAL_STORAGE));
  }

  /**
   * Only the coarse rationale flag is consulted, matching missingCoarseLocation, which asks for
   * coarse alone.
   */
  protected boolean shouldShowCoarseLocationRationale(Activity activity) {
    return !hasAnyLocation()
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  private boolean shouldShowCalendarRationale(Activity activity) {
    return !hasReadCalendar()
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR);
  }

  /**
   * Does not check grant state; it is true whenever the platform reports a rationale for camera or
   * audio.
   */
  public boolean shouldShowCameraOrAudioRationale(Fragment fragment) {
    return (shouldShowRequestPermissionRationale(fragment, Manifest.permission.CAMERA)
        || shouldShowRequestPermissionRationale(fragment, Manifest.permission.RECORD_AUDIO));
  }

  /**
   * Stores the call-phone-requested flag before requesting under code 9; the activity overload
   * below uses the same code.
   */
  public void requestCallPhone(Fragment fragment) {
    AccountManager.getInstance().requireAccountData().setCallPhoneRequested(true);
    requestFragmentPermissions(fragment, 9, Manifest.permission.CALL_PHONE);
  }

  public void requestCallPhone(Activity activity) {
    AccountManager.getInstance().requireAccountData().setCallPhoneRequested(true);
    requestActivityPermissions(activity, 9, Manifest.permission.CALL_PHONE);
  }

  /**
   * Generic request under code 15 that stores no requested flag and passes the caller's array
   * unchanged.
   */
  public void requestPermissions(Fragment fragment, String[] permissions) {
    requestFragmentPermissions(fragment, 15, permissions);
  }

  /**
   * Sets the camera flag and requests only what missingCameraStorageAudio finds absent, under code
   * 1.
   */
  public void requestCameraStorageAudio(Fragment fragment) {
    AccountManager.getInstance().requireAccountData().setCameraRequested(true);
    requestFragmentPermissions(fragment, 1, missingCameraStorageAudio());
  }

  /**
   * Logs a calendar-requested event, then stores the flag and requests READ_CALENDAR under code 4.
   */
  public void requestCalendar(Activity activity) {
    AppLogger.logResourceMessageWithTag(R.string.event_permissions_category, R.string.event_permission_calendar_requested);

    AccountManager.getInstance().requireAccountData().setCalendarRequested(true);
    requestActivityPermissions(activity, 4, Manifest.permission.READ_CALENDAR);
  }

  /**
   * Uses code 3, which requestAudioPhone also uses, so a result under 3 can come from either
   * method.
   */
  public void requestStorageAudio(Fragment fragment) {
    requestFragmentPermissions(fragment, 3, syncMissingStorageAudio());
  }

  /**
   * Both storage-audio-phone overloads share code 16 and the same flag through
   * syncMissingStorageAudioPhone.
   */
  public void requestStorageAudioPhone(Activity activity) {
    requestActivityPermissions(activity, 16, syncMissingStorageAudioPhone());
  }

  public void requestStorageAudioPhone(Fragment fragment) {
    requestFragmentPermissions(fragment, 16, syncMissingStorageAudioPhone());
  }

  /**
   * Sets the same audio flag as syncMissingStorageAudio and shares request code 3 with
   * requestStorageAudio.
   */
  public void requestAudioPhone(Fragment fragment) {
    AccountManager.getInstance().requireAccountData().setAudioRequested(true);
    String[] perms = missingAudioPhone();
    requestFragmentPermissions(fragment, 3, perms);
  }

  /**
   * Requests under code 11 and, unlike most request methods, stores no requested flag.
   */
  public void requestCameraAudioPhone(Fragment fragment) {
    requestFragmentPermissions(fragment, 11, missingCameraAudioPhone());
  }

  /**
   * Both overloads set the camera-storage flag and request under code 14.
   */
  public void requestCameraAndStorage(Activity activity) {
    AccountManager.getInstance().requireAccountData().setCameraStorageRequested(true);
    requestActivityPermissions(activity, 14, missingCameraStorage());
  }

  public void requestCameraAndStorage(Fragment fragment) {
    AccountManager.getInstance().requireAccountData().setCameraStorageRequested(true);
    requestFragmentPermissions(fragment, 14, missingCameraStorage());
  }

  /**
   * Shares the location flag and code 2 with requestLocation, but also asks for fine location and
   * the storage pair when they are missing.
   */
  public void requestLocationStorage(Fragment fragment) {
    AccountManager.getInstance().requireAccountData().setLocationRequested(true);
    requestFragmentPermissions(fragment, 2, missingLocationStorage());
  }

  /**
   * Requests coarse location only, and nothing if either precision is already granted.
   */
  public void requestLocation(Activity activity) {
    AccountManager.getInstance().requireAccountData().setLocationRequested(true);
    requestActivityPermissions(activity, 2, missingCoarseLocation());
  }

  /**
   * Always asks for both storage permissions under code 8, regardless of current grant state,
   * unlike the missing* lists.
   */
  public void requestStoragePermissions(Fragment fragment) {
    AccountManager.getInstance().requireAccountData().setStorageRequested(true);
    requestFragmentPermissions(fragment, 8,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  public void requestStorage(Activity activity) {
    AccountManager.getInstance().requireAccountData().setStorageRequested(true);
    requestActivityPermissions(activity, 8,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  /**
   * These getters read stored flags from the account data; the *StateChanged methods compare them
   * with the live rationale result.
   */
  public boolean isAudioRationaleShown() {
    return AccountManager.getInstance().requireAccountData().isAudioRationaleShown();
  }

  public boolean isCalendarRationaleShown() {
    return AccountManager.getInstance().requireAccountData().isCalendarRationaleShown();
  }

  public boolean isCallPhoneRationaleShown() {
    return AccountManager.getInstance().requireAccountData().isCallPhoneRationaleShown();
  }

  public boolean isCameraRationaleShown() {
    return AccountManager.getInstance().requireAccountData().isCameraRationaleShown();
  }

  public boolean isContactsRationaleShown() {
    return AccountManager.getInstance().requireAccountData().isContactsRationaleShown();
  }

  public boolean isLocationRationaleShown() {
    return AccountManager.getInstance().requireAccountData().isLocationRationaleShown();
  }

  public boolean isCameraStorageRationaleShown() {
    return AccountManager.getInstance().requireAccountData().isCameraStorageRationaleShown();
  }

  public boolean isStorageRationaleShown() {
    return AccountManager.getInstance().requireAccountData().isStorageRationaleShown();
  }

  public boolean isAudioStoragePhoneRationaleShown() {
    return AccountManager.getInstance().requireAccountData().isAudioStoragePhoneRationaleShown();
  }

  /**
   * True when the stored flag differs from the current storage rationale. For example, with the
   * stored flag false and the platform now wanting a rationale for both write and read while
   * storage is unheld, it returns true.
   */
  public boolean isStorageStateChanged(Fragment fragment) {
    return isStorageRationaleShown() != shouldShowStorageRationale(fragment);
  }

  public boolean isCoarseLocationStateChanged(Activity activity) {
    return isLocationRationaleShown() != shouldShowCoarseLocationRationale(activity);
  }

  public boolean isAudioStoragePhoneStateChanged(Activity activity) {
    return isAudioStoragePhoneRationaleShown() != shouldShowAudioStorageOrPhoneRationale(activity);
  }

  public boolean isAudioStateChanged(Fragment fragment) {
    return isAudioRationaleShown() != shouldShowAudioRationale(fragment);
  }

  public boolean isCallPhoneStateChanged(Activity activity) {
    return isCallPhoneRationaleShown() != shouldShowCallPhoneRationale(activity);
  }

  public boolean isCallPhoneStateChanged(Fragment fragment) {
    return isCallPhoneRationaleShown() != shouldShowCallPhoneRationale(fragment);
  }

  public boolean isCameraAudioStorageStateChanged(Fragment fragment) {
    return isCameraRationaleShown() != shouldShowCameraAudioStorageRationale(fragment);
  }

  public boolean isCalendarStateChanged(Activity activity) {
    return isCalendarRationaleShown() != shouldShowCalendarRationale(activity);
  }

  public boolean isAudioStorageStateChanged(Fragment fragment) {
    return isAudioRationaleShown() != shouldShowAudioStorageRationale(fragment);
  }

  public boolean isLocationStateChanged(Fragment fragment) {
    return isLocationRationaleShown() != shouldShowLocationStorageRationale(fragment);
  }

  /**
   * Returns false for an unverified account without consulting rationale, matching
   * syncMissingContacts, which stores the contacts flag only when verified.
   */
  public boolean isContactsStateChanged(Activity activity) {
    return AccountManager.getInstance().isVerified()
        && isContactsRationaleShown() != shouldShowContactsRationale(activity);
  }

  public boolean isCameraStorageStateChanged(Activity activity) {
    return isCameraStorageRationaleShown() != shouldShowCameraStorageRationale(activity);
  }

  /**
   * Same comparison as isStorageStateChanged, evaluated against an activity with the storage
   * rationale written inline. For example, with the stored flag true and storage now granted, the
   * inline side is false, so the result is true.
   */
  public boolean isStoragePermissionPermanentlyDenied(Activity activity) {
    return isStorageRationaleShown() != (!hasStoragePermission()
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        && shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE));
  }
}
