package com.zenmedor.arielacore.service.addons;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.api.requests.ServiceData;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.common.ArielaTrustManager;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;
import com.zenmedor.arielacore.service.mqttclient.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Addon that relays JSON sensor data to an MQTT broker through its own client, or through the Home
 * Assistant "mqtt.publish" service when that client is off or not connected.
 */
public class MQTTAddon extends AbstractAddon {
    private final static String TAG = Utils.makeTAG(MQTTAddon.class);
    private final static String MQTT_CLIENTID = "ArielaMQTTClient";

    private MqttAndroidClient mMqttAndroidClient;

    public MQTTAddon(ArielaStateMachine s) {
        super(s);

        if (Utils.DEBUG) Log.d(TAG, "onCreate: called");
    }

    /**
     * Wear builds are always refused. Otherwise the addon runs only when MQTT is enabled and at
     * least one sensor is listed in "setting_active_mqtt_sensors".
     */
    public static boolean canCreate(Context context) {
        if (Utils.getWearBuild(context)) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }
        boolean mqtt = Utils.isMQTTEnabled(context);
        String sensors = Utils.getSharedStringValue(context, "setting_active_mqtt_sensors", "");
        if (Utils.DEBUG) Log.d(TAG, "canCreate: sensors = " + sensors);

        if (TextUtils.isEmpty(sensors)) {
            Log.e(TAG, "canCreate: no sensors enabled. Do not allow MQTT addon");
            return false;
        }

        if (Utils.DEBUG) Log.d(TAG, "canCreate: MQTT = " + mqtt);
        return  mqtt;
    }

    @Override
    public void cleanup() {
        if (Utils.DEBUG) Log.d(TAG, "cleanup: called");

        if (mMqttAndroidClient != null) {
            mMqttAndroidClient.cleanup();
            mMqttAndroidClient = null;
        }
    }

    @Override
    public void onEntityUpdated(String s) {
    }

    @Override
    public void onEntitiesAvailable() {
    }

    @Override
    public void onWebsocketConnected() {
        if (Utils.DEBUG) Log.d(TAG, "onWebsocketConnected");

        connectMQTTClient();
    }

    @Override
    public void onWebsocketDisconnected() {
        // With "setting_keep_mqtt_alive" set, the broker link outlives the websocket. Otherwise
        // the client is torn down here and rebuilt on the next websocket connect.
        boolean keep = Utils.getSharedBooleanValue(getContext(), "setting_keep_mqtt_alive", false);
        if (Utils.DEBUG) Log.d(TAG, "onWebsocketDisconnected: called. Keep MQTT = " + keep);

        if (!keep) {
            if (mMqttAndroidClient != null) {
                mMqttAndroidClient.cleanup();
                mMqttAndroidClient = null;
            }
        }
    }

    @Override
    public void onActionsExecuteFinished() {

    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Empty topic or null data is dropped with a log line. Anything else reaches the broker either
     * directly or through Home Assistant.
     */
    public void publishData(String topic, JSONObject data) {

        if (TextUtils.isEmpty(topic)) {
            Log.e(TAG, "publishData: null or empty topic");
            return;
        }

        if (data == null) {
            Log.e(TAG, "publishData: null data");
            return;
        }

        if (Utils.DEBUG) Log.d(TAG, "publishData: topic = " + topic + " data = " + data.toString());
        boolean mqttRetain = Utils.getSharedBooleanValue(getContext(), "setting_mqtt_retain", false);
        boolean sent = false;
        IMqttDeliveryToken ret;

        if (mMqttAndroidClient != null && mMqttAndroidClient.isConnected()) {
            try {
                // QoS 0 gives no delivery guarantee. A non-null token only means the message was
                // queued, and that alone counts as sent here.
                ret = mMqttAndroidClient.publish(topic, data.toString().getBytes(), 0, mqttRetain);
                if (ret != null) {
                    sent = true;
                }
            } catch (MqttException e) {
                Log.e(TAG, "publishData: exception = " + e.toString());
            }
        }

        // fall back to publishing through the Home Assistant mqtt service
        if (!sent) {
            ServiceData serviceData = new ServiceData("");
            serviceData.put("topic", topic);
            serviceData.put("payload", data.toString());
            serviceData.put("retain", mqttRetain);
            mService.send(new ServiceRequest("mqtt", "publish", serviceData), null);
        }
    }

    /**
     * Raw byte payloads have no Home Assistant fallback. They are sent only over a connected
     * direct client, with QoS 0 and no retain.
     */
    public void publishData(String topic, byte[] data) {

        if (TextUtils.isEmpty(topic)) {
            Log.e(TAG, "publishData: null or empty topic");
            return;
        }

        if (data == null) {
            Log.e(TAG, "publishData: null data");
            return;
        }

        if (mMqttAndroidClient != null && mMqttAndroidClient.isConnected()) {
            try {
                mMqttAndroidClient.publish(topic, data, 0x00, false);
            } catch (MqttException e) {
                Log.e(TAG, "publishData: exception = " + e.toString());
            }
        } else {
            Log.e(TAG, "publishData: build in MQTT client not connected");
        }
    }

    /**
     * Any previous client is released first, so at most one client instance exists per addon.
     */
    private void connectMQTTClient() {

        if (mMqttAndroidClient != null) {
            mMqttAndroidClient.cleanup();
            mMqttAndroidClient = null;
        }

        String currClient = Utils.getSharedStringValue(mService.getContext(), "setting_mqtt_client", "0");
        if (Utils.DEBUG) Log.d(TAG, "connectMQTTClient: current client = " + currClient);

        // "0" in "setting_mqtt_client" selects Home Assistant publishing, so no direct client is
        // created and mMqttAndroidClient stays null.
        if (currClient.equals("0")) {
            Log.e(TAG, "connectMQTTClient: build in MQTT client not enabled, using HA instead");
            return;
        }

        String serverURI = Utils.getMQTTServerURL(mService.getContext());
        if (TextUtils.isEmpty(serverURI)) {
            Log.e(TAG, "connectMQTTClient: failed to retrieve server URL");
            return;
        }

        // The client id is fixed per device build, for example "ArielaMQTTClientandroid_" +
        // manufacturer + "_" + device + "_" + release. Two installs on identical devices share an
        // id, and a broker normally disconnects the older session when a second one uses it.
        String clientId = MQTT_CLIENTID + "android_" + Build.MANUFACTURER + "_" + Build.DEVICE + "_" + Build.VERSION.RELEASE;
        mMqttAndroidClient = new MqttAndroidClient(mService.getContext(), serverURI, clientId);
        mMqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.e(TAG, "connectComplete: " + serverURI);
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.e(TAG, "connectionLost: " + (cause != null ? cause.getMessage() : ""));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                if (message != null) {
                    Log.e(TAG, "messageArrived: topic = " + topic + " message =" + message.toString());
                    // Every received message is forwarded to the service as a string. This pairs
                    // with the "#" subscription below.
                    mService.onMQTTTopicReceived(topic, message.toString());
                } else {
                    Log.e(TAG, "messageArrived: topic = " + topic + " null message ");
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });


        connect(serverURI);
    }

    private void connect(final String serverURI) {

        String username = Utils.getSharedStringValue(mService.getContext(), "setting_mqtt_username", "");
        String password = Utils.getSharedStringValue(mService.getContext(), "setting_mqtt_password", "");

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // Automatic reconnect is off, so a lost connection stays down until the next websocket
        // connect calls connectMQTTClient again.
        mqttConnectOptions.setAutomaticReconnect(false);
        mqttConnectOptions.setCleanSession(true);
        // Empty settings become null so the broker sees no credentials rather than empty ones.
        mqttConnectOptions.setUserName((!TextUtils.isEmpty(username) ? username : null));
        if (!TextUtils.isEmpty(password)) mqttConnectOptions.setPassword(password.toCharArray()); // Paho throws on null

        if (serverURI.startsWith("ssl://")) {
            mqttConnectOptions.setSocketFactory(new ArielaTrustManager(mService.getContext(), "MQTTKeyStore.bks").getSocketFactory());
        }

        try {
            mMqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (Utils.DEBUG) Log.d(TAG, "onSuccess: called");

                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    // While disconnected, up to 100 messages are held in memory and not persisted.
                    // Because oldest messages are not deleted, further publishes fail once the
                    // buffer is full.
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);

                    // The client may have been cleaned up and nulled before this async callback
                    // runs.
                    if (mMqttAndroidClient != null) {
                        mMqttAndroidClient.setBufferOpts(disconnectedBufferOptions);

                        try {
                            // "#" subscribes to every topic on the broker at QoS 0.
                            mMqttAndroidClient.subscribe("#", 0);
                        } catch (MqttException e) {
                            Log.e(TAG, "onSuccess: subscribe exception = " + e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "onFailure: Failed to connect to: " + serverURI + exception.toString());
                }
            });
        } catch (MqttException ex) {
            Log.e(TAG, "connect: ex = " + ex.toString());
        }
    }
}
