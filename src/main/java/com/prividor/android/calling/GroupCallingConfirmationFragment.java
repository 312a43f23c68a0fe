/*
 * Shows the confirmation screen before a group call: the group name, whether a call is being
 * started or joined, the access code, and the number or VoIP mode that will be used. On each
 * resume a debounced task works out which of the account's phone numbers to use, persists that
 * choice, and delivers it to updateDialView, which enables the dial button. Dialing first checks
 * permissions; if they are missing it requests them and sets awaitingPermission so the next
 * onResume dials. A phone call dials the selected number with the access code and finishes the
 * activity a second later, while VoIP posts an event the host activity handles.
 */
package com.prividor.android.calling;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.permissions.PermissionHelper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;
import java.util.Locale;

import app.core.AccountManager;
import app.prefs.ShowGroupCallPhoneSelectionEvent;
import app.prefs.GroupVoipCallStartedEvent;
import app.model2.ConversationInfo;
import app.model2.PhoneNumberInfo;
import app.core.TaskScheduler.DebouncedTask;
import app.util.MessageDialogFragment;

public class GroupCallingConfirmationFragment extends BaseFragment implements MessageDialogFragment.PositiveListener {
    private static final String BUNDLE_AWAITING_PERMISSION = "com.prividor.android.calling.GroupCallingConfirmationFragment.EXTRA_IS_ASKING_FOR_PERMISSION";
    private static final String BUNDLE_CONVERSATION_INFO = "com.prividor.android.calling.GroupCallingConfirmationFragment.EXTRA_CONVERSATION_INFO";
    public static final String TAG = GroupCallingConfirmationFragment.class.getName();
    @BindView(R.id.linearLayout_access_code_layout_container)
    LinearLayout _accessCodeLayout;
    @BindView(R.id.relativeLayout_dial_button)
    RelativeLayout _dialButton;
    @BindView(R.id.pageTitle)
    TextView _groupTitle;
    @BindView(R.id.toolbar_close_image)
    ImageButton _imageButtonClose;
    @BindView(R.id.linearLayout_group_call_phone_location)
    LinearLayout _linearLayoutGroupCallPhoneLocation;
    @BindView(R.id.textView_subtitle)
    TextView _subTitle;
    @BindView(R.id.textView_access_code)
    TextView _textViewAccessCode;
    @BindView(R.id.textView_group_call_dial_text)
    TextView _textViewDialButton;
    @BindView(R.id.textView_location)
    TextView _textViewLocation;
    @BindView(R.id.textView_phone_number)
    TextView _textViewPhoneNumber;
    @BindView(R.id.textView_group_call_voip_pstn_reminder)
    TextView _textViewVoipPstnReminder;
    @BindView(R.id.textView_group_call_voip_recommendation)
    TextView _textViewVoipRecommendation;
    /**
     * True from requestCallPermissions until the next onResume; it survives recreation through the
     * saved state.
     */
    private boolean awaitingPermission;
    private ConversationInfo conversationInfo;
    /**
     * A FinishHandler created in onCreateView; it receives the delayed finish message from
     * startPstnCall.
     */
    private Handler handler;
    private PhoneNumberUtil phoneNumberUtil;
    /**
     * Loads the number shown and dialed. It runs from onResume through the app dispatcher and is
     * cancelled in onDestroyView.
     */
    private DebouncedTask<Void, PhoneNumberInfo> phoneLoader = new DebouncedTask<Void, PhoneNumberInfo>() {
        @Override
        public PhoneNumberInfo process(Void arg) {
            List<PhoneNumberInfo> account_numbers = GroupCallingConfirmationFragment.this.getStore().getPhoneNumbers();
            String desired_from = GroupCallingConfirmationFragment.this.getStore().getSelectedGroupPhoneNumber();
            boolean wants_voip = GroupCallingConfirmationFragment.this.getStore().isGroupCallEnabled();
            PhoneNumberInfo phone = null;
            // In VoIP mode the account numbers are ignored and createPrimary() supplies the
            // result, so deliver still enables the dial button.
            if (wants_voip) {
                phone = PhoneNumberInfo.createPrimary();
            } else {
                if (account_numbers.isEmpty()) {
                    // With no numbers the stored choice is cleared and null is returned, so
                    // deliver leaves the dial button disabled, as onResume set it.
                    GroupCallingConfirmationFragment.this.getStore().setSelectedGroupPhoneNumber(null);
                } else {
                    // A stored choice is kept only if it still belongs to the account; otherwise
                    // pickPhone chooses one and that choice is stored for next time.
                    if (desired_from != null && GroupCallingConfirmationFragment.this.containsPhone(account_numbers, desired_from)) {
                        phone = GroupCallingConfirmationFragment.this.findPhone(account_numbers, desired_from);
                    } else {
                        phone = GroupCallingConfirmationFragment.this.pickPhone(account_numbers);
                        GroupCallingConfirmationFragment.this.getStore().setSelectedGroupPhoneNumber(phone.getPhoneNumber());
                    }
                }
            }
            return phone;
        }

        @Override
        public void deliver(PhoneNumberInfo phone, Void arg) {
            if (phone != null) {
                GroupCallingConfirmationFragment.this.selectedPhone = phone;
                GroupCallingConfirmationFragment.this.updateDialView();
            }
        }
    };
    /**
     * Set only by phoneLoader's deliver. While it is null, onResume does not dial automatically.
     */
    private PhoneNumberInfo selectedPhone;
    private Unbinder unbinder;

    /** Finishes the hosting activity shortly after a phone call has been handed off. */
    private static class FinishHandler extends Handler {
        private final GroupCallingConfirmationFragment owner;

        public FinishHandler(GroupCallingConfirmationFragment owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            Activity ctx = this.owner.getActivity();
            // Only what 2 is ever sent, by startPstnCall. A null from getActivity() skips the finish.
            if (msg.what == 2 && ctx != null) {
                ctx.finish();
            }
        }
    }

    /**
     * Dials only when the permissions for the current mode are held. Otherwise the request path
     * records awaitingPermission so onResume can dial after the user answers.
     */
    @OnClick({2131297295})
    public void onClickDial() {
        if (!hasCallPermissions()) {
            requestCallPermissions();
        } else {
            dialCall();
        }
    }

    /**
     * Two views open number selection; the host activity reacts to the event by sliding to the
     * selection screen.
     */
    @OnClick({2131297559, 2131297560})
    public void onClickEditPhoneNumber() {
        getApp().getEventBus().post(new ShowGroupCallPhoneSelectionEvent());
    }

    /**
     * Goes through the activity's back handling, so the same rules apply as for the system Back
     * button.
     */
    @OnClick({2131297598})
    public void onClickToolbarClose() {
        ComponentActivity ctx = getActivity();
        if (ctx != null) {
            ctx.onBackPressed();
        }
    }

    /**
     * conversationInfo is set on the instance, not through arguments, so after recreation it comes
     * only from this fragment's saved state.
     */
    public static GroupCallingConfirmationFragment newInstance(ConversationInfo conversationInfo) {
        GroupCallingConfirmationFragment fragment = new GroupCallingConfirmationFragment();
        fragment.setConversationInfo(conversationInfo);
        return fragment;
    }

    public void setConversationInfo(ConversationInfo conversationInfo) {
        this.conversationInfo = conversationInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_calling_confirmation, container, false);
        this.unbinder = ButterKnife.bind(this, view);
        this.handler = new FinishHandler(this);
        this.phoneNumberUtil = PhoneNumberUtil.getInstance();
        // A recreated fragment is built by the framework without newInstance, so conversationInfo
        // must be restored here.
        if (savedInstanceState != null) {
            this.conversationInfo = savedInstanceState.getParcelable(BUNDLE_CONVERSATION_INFO);
            this.awaitingPermission = savedInstanceState.getBoolean(BUNDLE_AWAITING_PERMISSION);
        }
        // conversationInfo must be non-null by here, since it is dereferenced without a check.
        this._groupTitle.setText(this.conversationInfo.getDisplayName());
        if (isJoiningCall()) {
            this._subTitle.setText(R.string.group_call_join_call_in_progress);
        }
        this._textViewAccessCode.setText(formatAccessCode(this.conversationInfo.getConferenceCallCode()));
        // VoIP mode is shown at once, before the loader finishes; phone mode waits for deliver
        // because it needs selectedPhone.
        if (isVoipCall()) {
            showVoipDetails();
        }
        return view;
    }

    // Cancels the pending phone lookup and releases the view bindings.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.phoneLoader.cancel();
        this.unbinder.unbind();
    }

    // Dials right away when returning from a permission request that was granted,
    // otherwise reloads the phone number to call from.
    @Override
    public void onResume() {
        super.onResume();
        // selectedPhone lives only as long as this instance, so after recreation the pending flag
        // alone is not enough and the number is reloaded instead of dialed.
        if (hasCallPermissions() && this.awaitingPermission && this.conversationInfo != null && this.selectedPhone != null) {
            dialCall();
        } else {
            this._dialButton.setEnabled(false);
            this._textViewPhoneNumber.setEnabled(false);
            getApp().getDispatcher().execute(this.phoneLoader, null);
        }
        // Cleared on every resume, so a granted permission triggers at most one automatic dial.
        this.awaitingPermission = false;
    }

    // Saves the conversation and the pending permission request.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_CONVERSATION_INFO, this.conversationInfo);
        outState.putBoolean(BUNDLE_AWAITING_PERMISSION, this.awaitingPermission);
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        PermissionHelper pm = AccountManager.getInstance().getPermissionManager();
        String tag = dialog.getTag();
        // These tags match the ones given to the dialogs in requestCallPermissions; a positive
        // click from any other dialog is ignored.
        if ("requestVoipPermission".equals(tag)) {
            pm.requestAudioPhone(this);
        } else if ("intentToAppSettings".equals(tag)) {
            pm.openAppSettings(getActivity());
        }
    }

    private boolean isVoipCall() {
        // Read from the store on every call, so the mode follows the current setting rather than
        // the one in force when the screen opened.
        return getStore().isGroupCallEnabled();
    }

    private void updateDialView() {
        this._dialButton.setEnabled(true);
        this._textViewPhoneNumber.setEnabled(true);
        if (isVoipCall()) {
            showVoipDetails();
        } else {
            showPstnDetails();
        }
    }

    private void showVoipDetails() {
        this._textViewPhoneNumber.setText(getResources().getString(R.string.group_call_number_confirmation_group_voip));
        // GONE, so the access code and location take no space for VoIP; the VoIP notes are shown.
        this._accessCodeLayout.setVisibility(View.GONE);
        this._linearLayoutGroupCallPhoneLocation.setVisibility(View.GONE);
        this._textViewVoipRecommendation.setVisibility(View.VISIBLE);
        this._textViewVoipPstnReminder.setVisibility(View.VISIBLE);
        String dialText = isJoiningCall() ? getResources().getString(R.string.group_call_dial_button_voip_join) : getResources().getString(R.string.group_call_dial_button_voip_start);
        this._textViewDialButton.setText(dialText);
    }

    /**
     * Needs selectedPhone, so it is reached only through updateDialView after the loader has
     * delivered a number.
     */
    private void showPstnDetails() {
        this._linearLayoutGroupCallPhoneLocation.setVisibility(View.VISIBLE);
        this._textViewLocation.setText(this.selectedPhone.getLocation());
        Phonenumber.PhoneNumber number = parsePhone(this.selectedPhone.getPhoneNumber());
        // A number that parses, such as +1 650 555 0100 under a US locale, is shown in national
        // form as (650) 555-0100; one that does not parse is shown as stored.
        this._textViewPhoneNumber.setText(number != null ? this.phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL) : this.selectedPhone.getPhoneNumber());
        this._textViewVoipRecommendation.setVisibility(View.GONE);
        this._textViewVoipPstnReminder.setVisibility(View.GONE);
        String dialText = getResources().getString(R.string.group_call_dial_button);
        this._textViewDialButton.setText(dialText);
    }

    /**
     * Matches by exact string equality, so the same number written in another format does not
     * match.
     */
    private boolean containsPhone(List<PhoneNumberInfo> account_numbers, String desired_from) {
        for (PhoneNumberInfo number : account_numbers) {
            if (number.getPhoneNumber().equals(desired_from)) {
                return true;
            }
        }
        return false;
    }

    private PhoneNumberInfo findPhone(List<PhoneNumberInfo> account_numbers, String desired_from) {
        for (PhoneNumberInfo number : account_numbers) {
            if (number.getPhoneNumber().equals(desired_from)) {
                return number;
            }
        }
        return null;
    }

    // Prefers a number in the user's own country, else the first one.
    private PhoneNumberInfo pickPhone(List<PhoneNumberInfo> account_numbers) {
        // Example: with default 44 and numbers +1 212 555 0100 and +44 20 7946 0000, the second is
        // returned; with no +44 number, the first is returned.
        int def_country = getDefaultCountryCode();
        for (PhoneNumberInfo number : account_numbers) {
            if (getCountryCode(number.getPhoneNumber()) == def_country) {
                return number;
            }
        }
        // The list has entries here, because process calls this only when account_numbers is not
        // empty.
        return account_numbers.get(0);
    }

    /**
     * Never returns 0. It uses the country code of the device's own number, else the code of the
     * locale's region, else 1. For example, with no own number and locale region DE the result is
     * 49.
     */
    public int getDefaultCountryCode() {
        String assigned_number = getApp().getCallRouter().getOwnPhoneNumber(getActivity());
        if (assigned_number != null) {
            int code = getCountryCode(assigned_number);
            // 0 means the device's own number could not be parsed.
            if (code != 0) {
                return code;
            }
        }
        int localeCode = this.phoneNumberUtil.getCountryCodeForRegion(Locale.getDefault().getCountry());
        return localeCode != 0 ? localeCode : 1;
    }

    /**
     * Returns 0 for an unparsable number. Since getDefaultCountryCode never returns 0, such
     * numbers never match in pickPhone.
     */
    private int getCountryCode(String phone) {
        Phonenumber.PhoneNumber number = parsePhone(phone);
        if (number != null) {
            return number.getCountryCode();
        }
        return 0;
    }

    private Phonenumber.PhoneNumber parsePhone(String phone) {
        try {
            // Numbers without a leading + are read as numbers of the device locale's region.
            return this.phoneNumberUtil.parse(phone, Locale.getDefault().getCountry());
        } catch (NumberParseException e) {
            return null;
        }
    }

    private void dialCall() {
        if (isVoipCall()) {
            startVoipCall();
        } else {
            startPstnCall();
        }
    }

    // Dials the bridge number followed by the access code after two pauses.
    private void startPstnCall() {
        String phone = this.selectedPhone.getPhoneNumber();
        // Example: number +15555550100 and code 1234567890123 give +15555550100,,1234567890123,
        // where each comma is a dialing pause before the code digits are sent.
        String input = phone + ",," + this.conversationInfo.getConferenceCallCode();
        boolean result = getApp().getCallRouter().dialNumber(getActivity(), input);
        // If the dial did not start, no message is sent and the screen stays open.
        if (result) {
            Message msg = Message.obtain();
            msg.what = 2;
            // FinishHandler finishes the activity about one second later, unless the fragment has
            // no activity by then.
            this.handler.sendMessageDelayed(msg, 1000);
        }
    }

    private void startVoipCall() {
        // The host activity handles this event: it moves to the in-progress screen, or shows an
        // error dialog when the record permission is missing.
        getApp().getEventBus().post(new GroupVoipCallStartedEvent());
    }

    private boolean hasCallPermissions() {
        PermissionHelper pm = AccountManager.getInstance().getPermissionManager();
        // VoIP needs both the microphone and phone permissions; a phone call needs only the call
        // permission.
        if (isVoipCall()) {
            return pm.hasMicrophoneAndPhone();
        }
        return pm.hasCallPhone();
    }

    private void requestCallPermissions() {
        // Set before any dialog or request, so onResume() dials once the user returns with the
        // permission granted.
        this.awaitingPermission = true;
        PermissionHelper pm = AccountManager.getInstance().getPermissionManager();
        if (isVoipCall()) {
            // VoIP has three cases. A rationale dialog's OK requests the permissions. When
            // isAudioStateChanged reports true, a dialog's OK opens the app settings. Otherwise
            // the permissions are requested directly.
            if (pm.shouldShowAudioRationale(this)) {
                MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder(getActivity());
                builder.setTitle(R.string.permissions);
                builder.setMessage(R.string.voip_call_permission_message);
                builder.setPositiveButton(R.string.ok);
                builder.setNegativeButton(R.string.cancel);
                builder.setCancelable(false);
                builder.build().show(getChildFragmentManager(), "requestVoipPermission");
            } else if (pm.isAudioStateChanged(this)) {
                MessageDialogFragment.Builder builder2 = new MessageDialogFragment.Builder(getActivity());
                builder2.setTitle(R.string.voip_call_microphone_permission_required);
                builder2.setMessage(R.string.group_call_voip_permission_denied);
                builder2.setPositiveButton(R.string.ok);
                builder2.setNegativeButton(R.string.cancel);
                builder2.setCancelable(true);
                builder2.build().show(getChildFragmentManager(), "intentToAppSettings");
            } else {
                pm.requestAudioPhone(this);
            }
        } else if (pm.shouldShowCallPhoneRationale(this)) {
            pm.startPermissionModal(getActivity(), this);
        } else {
            pm.requestCallPhone(this);
        }
    }

    private boolean isJoiningCall() {
        // A positive start time means a call is already running, so the screen offers to join it.
        return this.conversationInfo.getCurrentCallStartedAt() > 0;
    }

    private String formatAccessCode(String conferenceCallCode) {
        if (conferenceCallCode == null) {
            return null;
        }
        // Expects at least 13 characters and shows the first 13 in groups of 4, 3, 4 and 2. For
        // example, 1234567890123 becomes 1234 567 8901 23.
        return conferenceCallCode.substring(0, 4) + " " + conferenceCallCode.substring(4, 7) + " " + conferenceCallCode.substring(7, 11) + " " + conferenceCallCode.substring(11, 13);
    }
}
