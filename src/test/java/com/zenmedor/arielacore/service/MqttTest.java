package com.zenmedor.arielacore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.mqttclient.MqttAndroidClient;
import com.zenmedor.testing.HaTest;
import com.zenmedor.testing.MqttBroker;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's MQTT client and a sensor published through it (J33), against mosquitto on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest extends HaTest {

    @Test
    public void clientConnectsSubscribesAndPublishes() throws Exception {
        try (MqttBroker broker = new MqttBroker()) {
            MqttAndroidClient client = new MqttAndroidClient(app, broker.url, "test-client");
            List<String> received = new ArrayList<>();
            client.setCallback(new MqttCallback() {
                public void connectionLost(Throwable cause) { }
                public void messageArrived(String topic, MqttMessage message) {
                    received.add(topic + " " + message + " " + (Looper.myLooper() == Looper.getMainLooper()));
                }
                public void deliveryComplete(IMqttDeliveryToken token) { }
            });
            boolean[] connected = {false};
            client.connect(new MqttConnectOptions(), null, new IMqttActionListener() {
                public void onSuccess(IMqttToken token) { connected[0] = true; }
                public void onFailure(IMqttToken token, Throwable e) { throw new AssertionError(e); }
            });
            waitFor("connected", () -> connected[0]);
            client.subscribe("ariela/test", 0).waitForCompletion(5000);
            client.publish("ariela/test", "hello".getBytes(), 0, false);
            waitFor("message", () -> !received.isEmpty());
            assertEquals("ariela/test hello true", received.get(0));
            client.cleanup();
        }
    }

    @Test
    public void batterySensorPublishesDiscoveryAndStateToTheBroker() throws Exception {
        try (MqttBroker broker = new MqttBroker()) {
            broker.watch("homeassistant/#");
            Utils.setSharedBooleanValue(app, "setting_mqtt_enabled", true);
            Utils.setSharedValue(app, "setting_mqtt_client", "1");
            Utils.setSharedValue(app, "setting_mqtt_local_address", broker.url);
            Utils.setSharedValue(app, "setting_mqtt_external_address", broker.url);
            Utils.setSharedValue(app, "setting_phone_name", "phone");
            Utils.setSharedValue(app, "setting_active_mqtt_sensors", "[\"1\"]");
            ServiceClient client = bindService();
            waitFor("the app subscribed at the broker", () -> broker.logged("Received SUBSCRIBE from ArielaMQTTClient"));

            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
            // the battery sensor ticked on, as SensorsActivity does it
            Utils.setSharedValue(app, "setting_active_main_sensors", "[\"1\"]");
            assertTrue(client.enableServiceSubAddon(true, 6, 1));

            String config = "homeassistant/sensor/android_phone_battery/config";
            waitFor("discovery config", () -> broker.messages.containsKey(config));
            String stateTopic = new JSONObject(broker.messages.get(config)).getString("state_topic");
            waitFor("state", () -> broker.messages.containsKey(stateTopic));
            JSONObject state = new JSONObject(broker.messages.get(stateTopic));
            assertEquals(42, state.getInt("state"));
            assertEquals("charging", state.getString("charging_state"));
        }
    }
}
