/*
 * Wraps Paho's synchronous MqttClient so that its inner async client uses a supplied ping sender.
 * It also keeps the configuration it was built from, so later configurations can be compared
 * against it.
 */
package com.prividor.android.realtime.mqtt;

import com.prividor.android.api.Mqtt;

import app.core.AccountManager;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPingSender;

public class AndroidMqttClient extends MqttClient {
    private final Mqtt _config;

    public AndroidMqttClient(Mqtt config, String clientId, MqttClientPersistence persistence, MqttPingSender pingSender) throws MqttException {
        super("ssl://" + config.getHost() + ":" + config.getPort(), clientId, persistence);
        // Replaces the async client that the superclass built with one that carries pingSender, so
        // keepalives go through the sender the caller supplied.
        this.aClient = new MqttAsyncClient("ssl://" + config.getHost() + ":" + config.getPort(), clientId, persistence, pingSender);
        _config = config;
    }

    /** Compares the configuration this client was built with against the given one. */
    public boolean isNewConfig(Mqtt config) {
        // The comparison is delegated to the account data's hasMqttChanged, with the stored
        // configuration first.
        return AccountManager.getInstance().requireAccountData().hasMqttChanged(_config, config);
    }
}
