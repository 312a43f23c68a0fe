/*
 * Hosts a single fragment that shows the state of the MQTT presence connection and lets the user
 * change it by hand. The fragment's views are injected when its view is created. On resume it
 * registers with the app's event bus and redraws every panel, and each incoming event then redraws
 * only the panels it concerns. Buttons check their input and then hand the work to the real-time
 * client, the MQTT store, the account data or a scheduled connect job; the click handlers
 * themselves redraw no status text. On pause it leaves the bus, on view teardown it unbinds, and
 * on destroy it drops each contact subscription.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.api.Mqtt;
import com.prividor.android.realtime.MqttConnectJob;
import com.prividor.android.realtime.PresenceOuterClass;
import com.prividor.android.realtime.mqtt.MqttConnectionManager;

import java.util.List;

import app.core.AppLogger;
import app.core.AccountManager;
import app.model2.Contact;
import app.realtime.presence.DeviceInfoChangedEvent;
import app.realtime.presence.MqttClientConnectionChangedEvent;
import app.realtime.presence.MqttConfigChangedEvent;
import app.realtime.presence.MqttServiceConnectionChangedEvent;
import app.realtime.presence.MqttSubscriptionChangedEvent;
import app.realtime.presence.PresenceEvent;
import app.realtime.presence.PresenceSnapshot;
import app.core.util.StringUtils;
import app.util.ActivityTransitions;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Console screen for inspecting and controlling the MQTT presence connection.
 */
public class MqttStatusActivity extends SingleFragmentActivity {

    public static final class MqttStatusFragment extends BaseFragment {

        @BindView(R.id.textView_server_running_status)
        TextView _textViewServerRunningStatus;

        @BindView(R.id.textView_is_client_connected_status)
        TextView _textViewClientConnectedStatus;

        @BindView(R.id.textView_retry_counter_status)
        TextView _textViewRetryCounterStatus;

        @BindView(R.id.textView_network_status)
        TextView _textViewNetworkStatus;

        @BindView(R.id.textView_wakelock)
        TextView _textViewWakelock;

        @BindView(R.id.textView_device_id)
        TextView _textViewDeviceId;

        @BindView(R.id.editText_subscribed_topics)
        EditText _textViewSubscribedTopics;

        @BindView(R.id.editText_topic_to_add_remove)
        EditText _editTextTopicToChange;

        @BindView(R.id.button_subscribe)
        Button _buttonSubscribe;

        @BindView(R.id.button_unsubscribe)
        Button _buttonUnsubscribe;

        @BindView(R.id.textView_received_email)
        TextView _textViewReceivedEmail;

        @BindView(R.id.textView_received_presence)
        TextView _textViewReceivedPresence;

        @BindView(R.id.textView_received_timestamp)
        TextView _textViewReceivedTimestamp;

        @BindView(R.id.textView_sent_email)
        TextView _textViewSentEmail;

        @BindView(R.id.textView_sent_presence)
        TextView _textViewSentPresence;

        @BindView(R.id.textView_sent_timestamp)
        TextView _textViewSentTimestamp;

        @BindView(R.id.radioButton_send_available_status)
        RadioButton _radioButtonAvailable;

        @BindView(R.id.radioButton_send_unavailable_status)
        RadioButton _radioButtonUnavailable;

        @BindView(R.id.button_send_status)
        Button _buttonSendStatus;

        @BindView(R.id.editText_mqtt_auth_username)
        EditText _editTextMqttUsername;

        @BindView(R.id.editText_mqtt_auth_password)
        EditText _editTextMqttPassword;

        @BindView(R.id.editText_mqtt_host)
        EditText _editTextMqttHost;

        @BindView(R.id.editText_mqtt_port)
        EditText _editTextMqttPort;

        @BindView(R.id.editText_mqtt_keep_alive_interval)
        EditText _editTextKeepAliveInterval;

        @BindView(R.id.editText_mqtt_conn_retry_base_sleep)
        EditText _editTextMqttConnRetryBaseSleep;

        @BindView(R.id.editText_mqtt_conn_retry_max_sleep)
        EditText _editTextMqttConnRetryMaxSleep;

        @BindView(R.id.switch_mqtt_clean_session)
        Switch _switchMqttCleanSession;

        @BindView(R.id.editText_mqtt_seconds_since_epoch)
        EditText _editTextMqttSecondsSinceEpoch;

        @BindView(R.id.button_update_mqtt_configs)
        Button _buttonUpdateMqttConfig;

        @BindView(R.id.button_connect_client)
        Button _buttonConnect;

        @BindView(R.id.button_disconnect_client)
        Button _buttonDisconnect;

        /**
         * Holds the config that showMqttConfig last wrote into the edit texts. The update handler
         * compares its new config against the store, not against this field.
         */
        private Mqtt mqtt;

        /**
         * Built in onCreateView. It prints a month/day/year date with a 12-hour clock and an AM/PM
         * marker; the show methods convert timestamps to the device's default zone before
         * printing.
         */
        private DateTimeFormatter timeFormatter;
        /**
         * Returned by the bind in onCreateView and used up by onDestroyView.
         */
        private Unbinder unbinder;
        /**
         * The watcher currently attached to the topic field. It is kept so that showSubscriptions
         * can remove it before adding a new one.
         */
        private TextWatcher topicWatcher;


        /**
         * Every contact subscription is dropped before super.onDestroy() runs. The list is read once,
         * before the loop starts.
         */
        @Override
        public void onDestroy() {
            unsubscribeAll();
            super.onDestroy();
        }

        /**
         * unbind runs only after super.onDestroyView(). The binding throws if unbind is called a second time
         * for the same bind.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            unbinder.unbind();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_mqtt_status, container, false);
            // Binding must happen before any code touches the @BindView fields; refreshAll in
            // onResume depends on this.
            unbinder = ButterKnife.bind(this, rootView);
            timeFormatter = DateTimeFormat.forPattern("MM/dd/yyyy h:mm:ss a");
            return rootView;
        }

        /**
         * The fragment is passed to the event bus's registerSticky before refreshAll, and onPause passes it to unregister
         * before super.onPause(). Keep the two calls paired.
         */
        @Override
        public void onResume() {
            super.onResume();

            getApp().getEventBus().registerSticky(this);
            // refreshAll draws every panel from the current state, so the screen is filled even if
            // no event arrives while the fragment is resumed.
            refreshAll();

        }

        @Override
        public void onPause() {
            // Unregistering here stops the event handlers from running once the screen is no
            // longer in the foreground.
            getApp().getEventBus().unregister(this);
            super.onPause();
        }


        ///////////////////////////////////////////////////////////////////////////////////////////
        /// Event bus
        ///////////////////////////////////////////////////////////////////////////////////////////

        public void onEventMainThread(PresenceSnapshot snapshot){
            // A received snapshot changes only the received-presence panel.
            showReceivedPresence(snapshot);
        }

        /**
         * Connection, config and service events redraw every panel through refreshAll. That
         * rewrites the config and password fields from stored values, so any edits the user has
         * not saved are lost.
         */
        public void onEventMainThread(MqttClientConnectionChangedEvent evt){
            showToast("MqttClient connection changed.");
            refreshAll();
        }

        public void onEventMainThread(MqttConfigChangedEvent evt){
            showToast("Config change event received.");
            refreshAll();
        }

        /**
         * A subscription change redraws only the topic list and reattaches the topic watcher. The
         * subscribe buttons stay as they are until the topic text is edited.
         */
        public void onEventMainThread(MqttSubscriptionChangedEvent evt){
            showToast("MqttClient subscription changed.");
            showSubscriptions();
        }

        public void onEventMainThread(MqttServiceConnectionChangedEvent evt){
            showToast("MqttService connection changed.");
            refreshAll();
        }

        public void onEventMainThread(DeviceInfoChangedEvent evt){
            // Device info events refresh only the wake-lock and device-id texts.
            showDeviceInfo();
        }

        public void onEventMainThread(PresenceEvent evt){
            // A presence event fills only the sent-presence panel.
            showSentPresence(evt);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////
        /// Button onClick handlers
        ///////////////////////////////////////////////////////////////////////////////////////////

        @OnClick(R.id.button_subscribe)
        public void onCLickSubscribe() {
            // The topic must pass the contact email check; a failure shows a toast and sends no
            // request.
            String text = _editTextTopicToChange.getText().toString();
            if (!Contact.isValidEmail(text)) {
                showToast(text +  " is not a valid email.");
                return;
            }
            getApp().getRealTimeClient().subscribeToContactActiveStatus(text);
            // Both subscribe buttons stay disabled after a request until the topic text is edited
            // again, because only the watcher installed by showSubscriptions turns them back on.
            setSubscribeButtonsEnabled(false);
        }

        @OnClick(R.id.button_unsubscribe)
        public void onCLickUnsubscribe() {
            String text = _editTextTopicToChange.getText().toString();
            if (!Contact.isValidEmail(text)) {
                showToast(text +  " is not a valid email.");
                return;
            }
            // The client's current list is checked first, so an address that is not subscribed
            // gets a toast and no unsubscribe call.
            if (!getApp().getRealTimeClient().containsSubscriptionToContact(text)) {
                showToast(text +  " is not a current subscription.");
                return;
            }
            getApp().getRealTimeClient().unsubscribeToContactActiveStatus(text);
            setSubscribeButtonsEnabled(false);
        }

        @OnClick(R.id.button_send_status)
        public void onCLickSendStatus(){
            // Sending needs a connected client; otherwise the click only shows a toast.
            if(!getApp().getRealTimeClient().isConnected()){
                showToast("Client is not connected.");
                return;
            }
            // Any state other than "available is checked" sends UNAVAILABLE, including the case
            // where neither radio button is checked.
            PresenceOuterClass.Presence.AvailableStatus status =
                    _radioButtonAvailable.isChecked() ?
                            PresenceOuterClass.Presence.AvailableStatus.AVAILABLE :
                            PresenceOuterClass.Presence.AvailableStatus.UNAVAILABLE;
            getApp().getRealTimeClient().sendActiveStatus(status);
        }

        @OnClick(R.id.button_update_mqtt_auth_credentials)
        public void onClickUpdateMqttCredentials(){
            // Only the password is saved here. The username field is filled from the account email
            // and disabled in showCredentials.
            getApp().requireAccountData().setMqttPassword(_editTextMqttPassword.getText().toString());
        }

        @OnClick(R.id.button_update_mqtt_configs)
        public void onClickUpdateMqttConfigs(){
            // do validations

            Integer port = parsePort();
            // Each parse helper shows a toast and yields null for empty, non-numeric, overflowing
            // or out-of-range text, and then nothing is saved. The literal "null" that
            // showMqttConfig writes for a missing value fails parsing the same way.
            Long keepAlive = parseKeepAlive();
            Long retryBaseSleep = parseRetryBaseSleep();
            Long retryMaxSleep = parseRetryMaxSleep();
            Long secondsSinceEpoch = parseSecondsSinceEpoch();
            // All five parsers run before this null test, so one click shows a toast for every bad
            // field instead of stopping at the first.
            if (port == null || keepAlive == null || retryBaseSleep == null || retryMaxSleep == null
                    || secondsSinceEpoch == null) {
                return;
            }

            // The host text is taken as typed; only the numeric fields go through validation.
            Mqtt mqtt =
                    new Mqtt(_editTextMqttHost.getText().toString(),
                             port,
                             keepAlive,
                             retryBaseSleep,
                             retryMaxSleep,
                             _switchMqttCleanSession.isChecked(),
                             secondsSinceEpoch);

            // Comparing with the stored config skips the save when nothing differs, for example
            // when update is pressed right after a refresh that showed valid stored values.
            if(getStore().getMqtt().equals(mqtt)){
                showToast("Config settings have not changed.");
                return;
            }
            getStore().setMqttConfig(mqtt);
        }

        @OnClick(R.id.button_connect_client)
        public void onCLickConnect(){
            // Connecting is only scheduled here. The buttons and status texts change once a later
            // refresh sees the client connected.
            MqttConnectJob.scheduleJob();
        }

        @OnClick(R.id.button_disconnect_client)
        public void onClickDisconnect(){
            // Disconnect passes the stored subscription and the available status derived from app
            // state, both read at the moment of the click.
            getApp().getRealTimeClient().disconnect(getStore().getSubscription(),
                                                    getApp().getRealTimeClient().getAvailableStatusFromAppState());
        }



        ///////////////////////////////////////////////////////////////////////////////////////////
        /// Helpers
        ///////////////////////////////////////////////////////////////////////////////////////////

        public void updateConnectButtons(){
            // Exactly one of connect and disconnect is enabled, chosen by the client's
            // isConnected.
            if(getApp().getRealTimeClient().isConnected()){
                _buttonDisconnect.setEnabled(true);
                _buttonConnect.setEnabled(false);
            }else{
                _buttonDisconnect.setEnabled(false);
                _buttonConnect.setEnabled(true);
            }
        }

        /**
         * Any change on either radio button, checked or unchecked, enables send. refreshAll calls
         * this on every run, and each call replaces the listeners set before.
         */
        public void setupRadioListeners(){
            _radioButtonAvailable.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _buttonSendStatus.setEnabled(true);
                }
            });

            _radioButtonUnavailable.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _buttonSendStatus.setEnabled(true);
                }
            });
        }

        /**
         * Redraws every panel from the current state. It runs on resume and after connection,
         * config and service events.
         */
        private void refreshAll(){
            showServerStatus();
            showNetworkStatus();
            showSubscriptions();
            setupRadioListeners();
            showCredentials();
            showMqttConfig();
            updateConnectButtons();
            showDeviceInfo();
        }

        /**
         * Joins the topics with a newline only between items. For example, ["t1","t2"] gives
         * "t1\nt2", a single item gives that item alone, and an empty list gives an empty string.
         */
        private String joinTopics(List<String> topics){
           StringBuilder sb = new StringBuilder();
            for (int i = 0; i<topics.size(); i++) {
                if (i != 0){
                    sb.append("\n");
                }
                sb.append(topics.get(i));
            }
            return sb.toString();
        }

        private void showSubscriptions(){

            _textViewSubscribedTopics.setText(joinTopics(getApp().getRealTimeClient().getSubscriptionsToContacts()));
            // The old watcher is removed before a new one is added, so repeated refreshes leave
            // one watcher on the field instead of stacking them.
            _editTextTopicToChange.removeTextChangedListener(topicWatcher);
            _editTextTopicToChange.addTextChangedListener(topicWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // The buttons follow the field: empty text disables both, and any other text
                    // enables both, whether or not it is a valid email.
                    if(StringUtils.isEmpty(_editTextTopicToChange.getText().toString())){
                        setSubscribeButtonsEnabled(false);
                    }else{
                        setSubscribeButtonsEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        private void showNetworkStatus(){
            // Shows the API client's connectivity flag as true or false.
            _textViewNetworkStatus.setText(Boolean.toString(getApp().getApiClient().hasConnectivity()));
        }

        private void showServerStatus(){
            _textViewServerRunningStatus.setText(Boolean.toString(MqttConnectionManager.isConnectionAlive()));

            // The client and retry texts are updated only while the connection manager reports the
            // connection alive; otherwise they keep what was shown before.
            if(MqttConnectionManager.isConnectionAlive()) {
                // A missing client counts as not connected, so the text reads false.
                _textViewClientConnectedStatus.setText(Boolean.toString(MqttConnectionManager.get().getAndroidMqttClient() != null && MqttConnectionManager.get().getAndroidMqttClient().isConnected()));
                _textViewRetryCounterStatus.setText(Integer.toString(MqttConnectionManager.get().getConnectionRetries()));
            }
        }

        private void showMqttConfig(){
            // Null config values are shown as the text "null", and a null clean-session flag is
            // shown as unchecked.
            mqtt = getStore().getMqtt();
            _editTextMqttHost.setText(mqtt.getHost() == null?"null":mqtt.getHost());
            _editTextMqttPort.setText(mqtt.getPort() == null? "null": mqtt.getPort().toString());
            _editTextKeepAliveInterval.setText(mqtt.getKeepAliveInterval() == null ?"null": mqtt.getKeepAliveInterval().toString());
            _editTextMqttConnRetryBaseSleep.setText(mqtt.getConnectionRetryBaseSleep() == null ?"null": mqtt.getConnectionRetryBaseSleep().toString());
            _editTextMqttConnRetryMaxSleep.setText(mqtt.getConnectionRetryMaxSleep() == null?"null": mqtt.getConnectionRetryMaxSleep().toString());
            _switchMqttCleanSession.setChecked(mqtt.getCleanSession() == null? false: mqtt.getCleanSession());
            _editTextMqttSecondsSinceEpoch.setText(mqtt.getSecondsSinceEpoch() == null? "null":mqtt.getSecondsSinceEpoch().toString());
            // The update button is enabled on every redraw, whatever its state was before.
            _buttonUpdateMqttConfig.setEnabled(true);
        }

        private void showCredentials(){
            _editTextMqttUsername.setText(getApp().requireAccountData().getEmailAddress());
            _editTextMqttUsername.setEnabled(false);
            // The stored password is written back into its field on each refresh, which replaces
            // any unsaved text.
            _editTextMqttPassword.setText(getApp().requireAccountData().getMqttPassword());
        }

        /**
         * The snapshot's timestamp is moved into the device's default time zone before formatting;
         * a missing timestamp shows "null".
         */
        private void showReceivedPresence(PresenceSnapshot snapshot){
            _textViewReceivedEmail.setText(snapshot.getText());
            _textViewReceivedPresence.setText(snapshot.getStatus().toString());
            if(snapshot.getTimestamp() != null) {
                _textViewReceivedTimestamp.setText(timeFormatter.print(snapshot.getTimestamp().toDateTime(DateTimeZone.getDefault())));
            }else{
                _textViewReceivedTimestamp.setText("null");
            }
        }

        /**
         * Uses the same layout logic as showReceivedPresence, but fills the sent-side views from a
         * PresenceEvent.
         */
        private void showSentPresence(PresenceEvent presenceEvent){
            _textViewSentEmail.setText(presenceEvent.getText());
            _textViewSentPresence.setText(presenceEvent.getStatus().toString());
            if(presenceEvent.getTimestamp() != null) {
                _textViewSentTimestamp.setText(timeFormatter.print(presenceEvent.getTimestamp().toDateTime(DateTimeZone.getDefault())));
            }else{
                _textViewSentTimestamp.setText("null");
            }
        }

        private void showDeviceInfo(){
            // Shows whether the logger reports any held wake locks, and puts the account address
            // in the device-id view.
            _textViewWakelock.setText(Boolean.toString(AppLogger.hasWakeLocks()));
            _textViewDeviceId.setText(AccountManager.getInstance().getAccountAddress());
        }

        private void unsubscribeAll(){
            List<String> currentSubscriptions = getApp().getRealTimeClient().getSubscriptionsToContacts();
            for(String topic:currentSubscriptions){
                // Each topic gets its own unsubscribe call through the real-time client.
                getApp().getRealTimeClient().unsubscribeToContactActiveStatus(topic);
            }
        }

        /**
         * Non-numeric or overflowing text shows a toast and leaves the value null, which skips the
         * sign check. Otherwise only negatives are rejected, so "0" is returned and "-5" shows a
         * toast and returns null.
         */
        private Long parseRetryBaseSleep(){
            Long retryBaseSleep = null;
            try{
                retryBaseSleep = Long.parseLong(_editTextMqttConnRetryBaseSleep.getText().toString());
            }catch (NumberFormatException e){
                showToast("Retry base sleep is not a valid number.");
            }
            if(retryBaseSleep != null && retryBaseSleep < 0) {
                showToast("Retry base sleep cannot be negative.");
                return null;
            }
            return retryBaseSleep;
        }

        /**
         * Parsed values under 1000 are rejected: "999" shows a toast and returns null, while
         * "1000" is returned as is.
         */
        private Long parseRetryMaxSleep() {
            Long retryMaxSleep = null;
            try {
                retryMaxSleep = Long.parseLong(_editTextMqttConnRetryMaxSleep.getText().toString());
            } catch (NumberFormatException e) {
                showToast("Retry max sleep is not a valid number.");
            }

            if (retryMaxSleep != null && retryMaxSleep < 1000L) {
                showToast("Retry max sleep must be in milliseconds. Minimum: 10000 ms.");
                return null;
            }
            return retryMaxSleep;
        }

        /**
         * Uses the same lower bound as retry max sleep: "999" gives null with a toast, and "1000"
         * or more is returned.
         */
        private Long parseKeepAlive() {
            Long keepAlive = null;
            try {
                keepAlive = Long.parseLong(_editTextKeepAliveInterval.getText().toString());
            } catch (NumberFormatException e) {
                showToast("Keep alive is not a valid number.");
            }
            if (keepAlive != null && keepAlive < 1000L) {
                showToast("Keep alive must be in milliseconds. Minimum: 10000 ms.");
                return null;
            }

            return keepAlive;
        }

        /**
         * parseInt fails for text beyond the int range, such as "3000000000", and that shows the
         * same toast as any non-number. Of the parsed values only negatives are refused, so "0"
         * passes.
         */
        private Integer parsePort(){
            Integer port = null;
            try {
                port = Integer.parseInt(_editTextMqttPort.getText().toString());
            } catch (NumberFormatException e) {
                showToast("Port is not a valid number.");
            }

            if (port != null && port < 0) {
                showToast("Port cannot be negative.");
                return null;
            }
            return port;
        }

        /**
         * Only negative values are refused, so "0" passes. Text outside the long range fails in
         * parseLong and shows the not-a-number toast.
         */
        private Long parseSecondsSinceEpoch(){
            Long secondsSinceEpoch = null;
            try {
                secondsSinceEpoch = Long.parseLong(_editTextMqttSecondsSinceEpoch.getText().toString());
            } catch (NumberFormatException e) {
                showToast("Seconds since epoch is not a valid number.");
            }

            if (secondsSinceEpoch != null && secondsSinceEpoch < 0L) {
                showToast("Seconds since epoch cannot be negative.");
                return null;
            }
            return secondsSinceEpoch;
        }

        /**
         * Subscribe and unsubscribe always share one enabled state.
         */
        private void setSubscribeButtonsEnabled(boolean enabled){
            _buttonSubscribe.setEnabled(enabled);
            _buttonUnsubscribe.setEnabled(enabled);
        }

        private void showToast(String msg){
            // Shows a long-duration toast on the host activity with the message exactly as given.
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Builds an intent that opens this screen; it carries no extras.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, MqttStatusActivity.class);
    }

    @Override
    protected Fragment ensureToolbar() {
        // Returns a new fragment on each call, so no fragment state carries over between calls.
        return new MqttStatusFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide transition is applied after the default back handling has run.
        ActivityTransitions.slideLeftToRight(this);
    }
}
