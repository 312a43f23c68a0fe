/*
 * Connects a MqttStatusFragment to the views of its inflated layout and routes the clicks of seven
 * buttons to the fragment's handler methods. The constructor does every lookup at once. It writes
 * each view it finds into a package-visible field of the fragment and keeps the clickable views in
 * its own fields. unbind is the way back: it clears the fragment's fields and detaches every click
 * listener. It can run only once per binding, because the first call nulls the target reference
 * that it checks.
 */
package com.prividor.android.console;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public final class MqttStatusActivity$MqttStatusFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled. It is null once unbind has run, and that is how a repeated
   * unbind is detected.
   */
  private MqttStatusActivity.MqttStatusFragment target;

  /**
   * The clickable views are kept here rather than read back from the fragment, so unbind can still
   * detach their listeners after it has nulled the fragment's fields.
   */
  private View viewSubscribe;

  private View viewUnsubscribe;

  private View viewSendStatus;

  private View viewUpdateMqttConfigs;

  private View viewConnect;

  private View viewDisconnect;

  /**
   * This is the only reference to the update-credentials button, because the fragment declares no
   * field for it.
   */
  private View viewUpdateMqttCredentials;

  /**
   * source must be the inflated root that holds every id used below. Each required lookup fails
   * with an error naming the quoted field or method when the id is missing or the view has another
   * type. So a layout change that drops or retypes one of these ids breaks binding at once, rather
   * than later at a click.
   */
  public MqttStatusActivity$MqttStatusFragment_ViewBinding(
      final MqttStatusActivity.MqttStatusFragment target, View source) {
    this.target = target;

    View view;
    // Plain fields are filled in one step: find the view by id and cast it to the declared type.
    target._textViewServerRunningStatus = Utils.findRequiredViewAsType(source, R.id.textView_server_running_status, "field '_textViewServerRunningStatus'", TextView.class);
    target._textViewClientConnectedStatus = Utils.findRequiredViewAsType(source, R.id.textView_is_client_connected_status, "field '_textViewClientConnectedStatus'", TextView.class);
    target._textViewRetryCounterStatus = Utils.findRequiredViewAsType(source, R.id.textView_retry_counter_status, "field '_textViewRetryCounterStatus'", TextView.class);
    target._textViewNetworkStatus = Utils.findRequiredViewAsType(source, R.id.textView_network_status, "field '_textViewNetworkStatus'", TextView.class);
    target._textViewWakelock = Utils.findRequiredViewAsType(source, R.id.textView_wakelock, "field '_textViewWakelock'", TextView.class);
    target._textViewDeviceId = Utils.findRequiredViewAsType(source, R.id.textView_device_id, "field '_textViewDeviceId'", TextView.class);
    // The subscribed-topics id is looked up as an EditText even though the field name says text
    // view, so the layout widget must be an EditText or a subclass of it.
    target._textViewSubscribedTopics = Utils.findRequiredViewAsType(source, R.id.editText_subscribed_topics, "field '_textViewSubscribedTopics'", EditText.class);
    target._editTextTopicToChange = Utils.findRequiredViewAsType(source, R.id.editText_topic_to_add_remove, "field '_editTextTopicToChange'", EditText.class);
    // Clickable views take two steps, a lookup and then a cast for the field, so that the same
    // View object also receives the listener and is remembered here.
    view = Utils.findRequiredView(source, R.id.button_subscribe, "field '_buttonSubscribe' and method 'onCLickSubscribe'");
    target._buttonSubscribe = Utils.castView(view, R.id.button_subscribe, "field '_buttonSubscribe'", Button.class);
    viewSubscribe = view;
    // Each click goes through a debouncing listener, so taps that land in quick succession do not
    // all reach the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The handler reads the fragment through the captured constructor parameter, not through
        // this.target, so nulling the binding's field does not affect it.
        target.onCLickSubscribe();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_unsubscribe, "field '_buttonUnsubscribe' and method 'onCLickUnsubscribe'");
    target._buttonUnsubscribe = Utils.castView(view, R.id.button_unsubscribe, "field '_buttonUnsubscribe'", Button.class);
    viewUnsubscribe = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCLickUnsubscribe();
      }
    });
    target._textViewReceivedEmail = Utils.findRequiredViewAsType(source, R.id.textView_received_email, "field '_textViewReceivedEmail'", TextView.class);
    target._textViewReceivedPresence = Utils.findRequiredViewAsType(source, R.id.textView_received_presence, "field '_textViewReceivedPresence'", TextView.class);
    target._textViewReceivedTimestamp = Utils.findRequiredViewAsType(source, R.id.textView_received_timestamp, "field '_textViewReceivedTimestamp'", TextView.class);
    target._textViewSentEmail = Utils.findRequiredViewAsType(source, R.id.textView_sent_email, "field '_textViewSentEmail'", TextView.class);
    target._textViewSentPresence = Utils.findRequiredViewAsType(source, R.id.textView_sent_presence, "field '_textViewSentPresence'", TextView.class);
    target._textViewSentTimestamp = Utils.findRequiredViewAsType(source, R.id.textView_sent_timestamp, "field '_textViewSentTimestamp'", TextView.class);
    target._radioButtonAvailable = Utils.findRequiredViewAsType(source, R.id.radioButton_send_available_status, "field '_radioButtonAvailable'", RadioButton.class);
    target._radioButtonUnavailable = Utils.findRequiredViewAsType(source, R.id.radioButton_send_unavailable_status, "field '_radioButtonUnavailable'", RadioButton.class);
    // The send-status button is wired the same way; the two radio buttons above it are plain
    // fields and get no listener here.
    view = Utils.findRequiredView(source, R.id.button_send_status, "field '_buttonSendStatus' and method 'onCLickSendStatus'");
    target._buttonSendStatus = Utils.castView(view, R.id.button_send_status, "field '_buttonSendStatus'", Button.class);
    viewSendStatus = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCLickSendStatus();
      }
    });
    target._editTextMqttUsername = Utils.findRequiredViewAsType(source, R.id.editText_mqtt_auth_username, "field '_editTextMqttUsername'", EditText.class);
    target._editTextMqttPassword = Utils.findRequiredViewAsType(source, R.id.editText_mqtt_auth_password, "field '_editTextMqttPassword'", EditText.class);
    target._editTextMqttHost = Utils.findRequiredViewAsType(source, R.id.editText_mqtt_host, "field '_editTextMqttHost'", EditText.class);
    target._editTextMqttPort = Utils.findRequiredViewAsType(source, R.id.editText_mqtt_port, "field '_editTextMqttPort'", EditText.class);
    target._editTextKeepAliveInterval = Utils.findRequiredViewAsType(source, R.id.editText_mqtt_keep_alive_interval, "field '_editTextKeepAliveInterval'", EditText.class);
    target._editTextMqttConnRetryBaseSleep = Utils.findRequiredViewAsType(source, R.id.editText_mqtt_conn_retry_base_sleep, "field '_editTextMqttConnRetryBaseSleep'", EditText.class);
    target._editTextMqttConnRetryMaxSleep = Utils.findRequiredViewAsType(source, R.id.editText_mqtt_conn_retry_max_sleep, "field '_editTextMqttConnRetryMaxSleep'", EditText.class);
    target._switchMqttCleanSession = Utils.findRequiredViewAsType(source, R.id.switch_mqtt_clean_session, "field '_switchMqttCleanSession'", Switch.class);
    target._editTextMqttSecondsSinceEpoch = Utils.findRequiredViewAsType(source, R.id.editText_mqtt_seconds_since_epoch, "field '_editTextMqttSecondsSinceEpoch'", EditText.class);
    // The config update button calls the handler that validates every numeric field before saving.
    view = Utils.findRequiredView(source, R.id.button_update_mqtt_configs, "field '_buttonUpdateMqttConfig' and method 'onClickUpdateMqttConfigs'");
    target._buttonUpdateMqttConfig = Utils.castView(view, R.id.button_update_mqtt_configs, "field '_buttonUpdateMqttConfig'", Button.class);
    viewUpdateMqttConfigs = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickUpdateMqttConfigs();
      }
    });
    // Connect and disconnect are bound separately; the fragment toggles their enabled states
    // against each other.
    view = Utils.findRequiredView(source, R.id.button_connect_client, "field '_buttonConnect' and method 'onCLickConnect'");
    target._buttonConnect = Utils.castView(view, R.id.button_connect_client, "field '_buttonConnect'", Button.class);
    viewConnect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCLickConnect();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_disconnect_client, "field '_buttonDisconnect' and method 'onClickDisconnect'");
    target._buttonDisconnect = Utils.castView(view, R.id.button_disconnect_client, "field '_buttonDisconnect'", Button.class);
    viewDisconnect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDisconnect();
      }
    });
    // This button is bound for its click only, so the fragment has no field of its own to clear
    // for it in unbind.
    view = Utils.findRequiredView(source, R.id.button_update_mqtt_auth_credentials, "method 'onClickUpdateMqttCredentials'");
    viewUpdateMqttCredentials = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickUpdateMqttCredentials();
      }
    });
  }

  @Override
  public void unbind() {
    // target is copied into a local before the field is nulled, and the clearing below works
    // through that local.
    MqttStatusActivity.MqttStatusFragment target = this.target;
    // A second unbind on the same binding lands here and throws, because the first call left
    // target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first means a failure part way through still blocks a repeat call.
    this.target = null;

    // Clearing these references lets the destroyed view hierarchy be released while the fragment
    // instance lives on. Fragment code must not touch these fields between unbind and the next
    // bind.
    target._textViewServerRunningStatus = null;
    target._textViewClientConnectedStatus = null;
    target._textViewRetryCounterStatus = null;
    target._textViewNetworkStatus = null;
    target._textViewWakelock = null;
    target._textViewDeviceId = null;
    target._textViewSubscribedTopics = null;
    target._editTextTopicToChange = null;
    target._buttonSubscribe = null;
    target._buttonUnsubscribe = null;
    target._textViewReceivedEmail = null;
    target._textViewReceivedPresence = null;
    target._textViewReceivedTimestamp = null;
    target._textViewSentEmail = null;
    target._textViewSentPresence = null;
    target._textViewSentTimestamp = null;
    target._radioButtonAvailable = null;
    target._radioButtonUnavailable = null;
    target._buttonSendStatus = null;
    target._editTextMqttUsername = null;
    target._editTextMqttPassword = null;
    target._editTextMqttHost = null;
    target._editTextMqttPort = null;
    target._editTextKeepAliveInterval = null;
    target._editTextMqttConnRetryBaseSleep = null;
    target._editTextMqttConnRetryMaxSleep = null;
    target._switchMqttCleanSession = null;
    target._editTextMqttSecondsSinceEpoch = null;
    target._buttonUpdateMqttConfig = null;
    target._buttonConnect = null;
    target._buttonDisconnect = null;

    // Listeners are removed from the stored views, and each view reference is then dropped, so
    // after unbind no click can reach the fragment through this binding.
    viewSubscribe.setOnClickListener(null);
    viewSubscribe = null;
    viewUnsubscribe.setOnClickListener(null);
    viewUnsubscribe = null;
    viewSendStatus.setOnClickListener(null);
    viewSendStatus = null;
    viewUpdateMqttConfigs.setOnClickListener(null);
    viewUpdateMqttConfigs = null;
    viewConnect.setOnClickListener(null);
    viewConnect = null;
    viewDisconnect.setOnClickListener(null);
    viewDisconnect = null;
    viewUpdateMqttCredentials.setOnClickListener(null);
    viewUpdateMqttCredentials = null;
  }
}
