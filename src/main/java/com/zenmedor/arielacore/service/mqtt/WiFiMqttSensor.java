/*
 * Reports Wi-Fi state and connection details over MQTT. The constructor publishes a discovery
 * config for the sensor, then registers a receiver for Wi-Fi state-change broadcasts. Each
 * broadcast is turned into a JSON payload and published to the state topic, or to the attributes
 * topic when the superclass flag mHaveJSONAttributesTopic is set. The config and the per-event
 * publish each derive the same object id from the tracking name, so they must stay in step.
 * cleanup unregisters the receiver, while the static canCreate and getSensorConfiguration read
 * shared settings to gate creation and to build a YAML snippet for manual setup.
 */
package com.zenmedor.arielacore.service.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiMqttSensor extends AbstractMqttSensor {
    private static final String TAG = Utils.makeTAG(WiFiMqttSensor.class);

    /**
     * Registered in the constructor and unregistered in cleanup; the reference is held so the same
     * instance can be removed.
     */
    private WiFiStatusReceiver mReceiver;

    /**
     * YAML template for setups without an attributes topic; getSensorConfiguration fills in
     * _replace_discover_ and _replace_id_.
     */
    private static final String WIFI_SENSOR_INSTRUCTION_NO_ATTRIB = "" +
    "  - platform: mqtt\n" +
    "    name: \"WIFI SENSOR NAME\"\n" +
    "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
    "    value_template: \"{{ value_json.status }}\"\n" +
    "    json_attributes:\n" +
    "      - ssid\n" +
    "      - link_speed\n" +
    "      - bssid\n" +
    "      - rssi\n" +
    "      - ip\n" +
    "      - signal\n" +
    "      - mac";

    /**
     * Template for setups with an attributes topic: both state and attributes are read from the
     * same /attributes topic.
     */
    private static final String WIFI_SENSOR_INSTRUCTION_ATTRIB = "" +
            "  - platform: mqtt\n" +
            "    name: \"WIFI SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.status }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";

    public WiFiMqttSensor(MQTTAddon addon) {
        super(addon);

        // With tracking name "Tablet" this gives android_tablet_wifi and the config topic
        // <discovery>/sensor/android_tablet_wifi/config.
        String objectId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_wifi";
        String wifiConfigTopic = mDiscoveryTopic + "/sensor/" + objectId + "/config";
        String wifiSensorTopic = mDiscoveryTopic + "/sensor/" + objectId + "/";
        String wifiStateTopic;
        // State and attribute data share one topic when an attributes topic is in use, so the
        // receiver publishes to /attributes in that case.
        if (!mHaveJSONAttributesTopic) {
            wifiStateTopic = wifiSensorTopic + "state";
        } else {
            wifiStateTopic = wifiSensorTopic + "attributes";
        }

        JSONObject wifiConfig = new JSONObject();
        try {
            wifiConfig.put("name", Utils.getTrackingName(mContext) + " Wi-Fi Sensor");
            wifiConfig.put("state_topic", wifiStateTopic);
            wifiConfig.put("value_template", "{{ value_json.status }}");
            if (!mHaveJSONAttributesTopic) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put("ssid")
                        .put("bssid")
                        .put("rssi")
                        .put("link_speed")
                        .put("ip")
                        .put("signal")
                        .put("icon")
                        .put("mac");

                // The key name comes from mJSONAttributes; without an attributes topic, its value
                // is the list of payload fields to expose as attributes.
                wifiConfig.put(mJSONAttributes, jsonArray);
            } else {
                // With an attributes topic, the same key instead points at the topic that carries
                // the attributes.
                wifiConfig.put(mJSONAttributes, wifiStateTopic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The config is published even if a put above failed, carrying whatever fields were set
        // before the exception.
        publishData(wifiConfigTopic, wifiConfig);

        // The receiver is the only source of state payloads; the constructor publishes just the
        // config.
        mReceiver = new WiFiStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, filter);
    }

    public static String getSensorConfiguration(Context context) {
        String defaultDiscovery = "homeassistant";
        String discoveryPrefix = Utils.getSharedStringValue(context, "setting_mqtt_discovery", defaultDiscovery);
        // The template is picked by whether this setting equals "json_attributes_topic"; any other
        // value, including null, gets the list-based template.
        String attributesTopic = Utils.getJSONAttributesTopic(context);

        if ("json_attributes_topic".equals(attributesTopic)) {
            // String.replace swaps every occurrence, so both topic lines in the attributes
            // template get filled.
            return WIFI_SENSOR_INSTRUCTION_ATTRIB
                    .replace("_replace_id_", "android_" + Utils.getTrackingName(context).toLowerCase() + "_wifi")
                    .replace("_replace_discover_", discoveryPrefix);
        } else {
            return WIFI_SENSOR_INSTRUCTION_NO_ATTRIB
                    .replace("_replace_id_", "android_" + Utils.getTrackingName(context).toLowerCase() + "_wifi")
                    .replace("_replace_discover_", discoveryPrefix);
        }
    }

    public static boolean canCreate(Context context) {
        String sensors = Utils.getSharedStringValue(context, "setting_mqtt_sensors", "");
        Log.d(TAG, "canCreate: sensors = " + sensors);

        if (TextUtils.isEmpty(sensors)) {
            Log.e(TAG, "canCreate: no sensors enabled. Do not allow WiFiMqttSensor addon");
            return false;
        }

        // The sensor is enabled only when the setting is a JSON array containing the string "5";
        // an empty setting or malformed JSON gives false.
        String wifiSensorId = String.valueOf(5);
        try {
            JSONArray jsonSensors = new JSONArray(sensors);
            for (int i = 0; i < jsonSensors.length(); i++) {
                if (wifiSensorId.equals(jsonSensors.getString(i))) {
                    Log.d(TAG, "canCreate: MQTT Wi-Fi sensor is enabled");
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "canCreate: exception = " + e.toString());
        }

        return false;
    }

    // WifiInfo holds the IPv4 address as a little-endian int
    private static String getIpAddress(WifiInfo wifiInfo) {
        int ip = wifiInfo.getIpAddress();

        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    @Override
    public void cleanup() {
        if (mReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // so a repeated cleanup is logged instead of crashing.
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    /**
     * An inner class, so it can use the outer sensor's context, discovery topic, flags and
     * publishData.
     */
    private class WiFiStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }
            String iAction = intent.getAction();
            Log.d(TAG, "WiFiStatusReceiver intent = " + iAction);

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(iAction)) {
                JSONObject sensorData = new JSONObject();
                // Rebuilds the same object id and topic choice as the constructor; a change to
                // either side must be mirrored here.
                String objectId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_wifi";
                String wifiStateTopic;

                if (mHaveJSONAttributesTopic) {
                    wifiStateTopic = mDiscoveryTopic + "/sensor/" + objectId + "/attributes";
                } else {
                    wifiStateTopic = mDiscoveryTopic + "/sensor/" + objectId + "/state";
                }
                try {
                    // A missing extra yields -1, which falls through to the "unknown" status.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

                    String state;
                    Log.d(TAG, "onReceive: wifiState = " + wifiState);
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_DISABLING:
                            state = "disabling";
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            state = "disabled";
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            state = "enabling";
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            state = "enabled";
                            break;
                        default:
                            state = "unknown";
                            break;
                    }
                    sensorData.put("status", state);
                    // These defaults go out as empty strings and zeros whenever Wi-Fi is not fully
                    // enabled or no connection info is available.
                    String ssid = "";
                    String bssid = "";
                    int rssi = 0;
                    int linkSpeed = 0;
                    String ip = "";
                    String macAddress = "";
                    int signal = 0;

                    if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        WifiManager wifiMgr = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiMgr != null) {
                            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                            if (wifiInfo != null) {
                                // getSSID returns the name wrapped in double quotes for UTF-8
                                // networks, which Utils.removeDoubleQuotes is given to strip.
                                ssid = Utils.removeDoubleQuotes(wifiInfo.getSSID());
                                bssid = wifiInfo.getBSSID();
                                rssi = wifiInfo.getRssi();
                                linkSpeed = wifiInfo.getLinkSpeed();
                                ip = getIpAddress(wifiInfo);
                                macAddress = wifiInfo.getMacAddress();
                                // calculateSignalLevel with 5 levels maps the RSSI onto 0 through
                                // 4.
                                signal = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                            }
                        }
                    }

                    // Every attribute key is always present, so the payload has a fixed shape, and
                    // icon is the constant mdi:wifi.
                    sensorData.put("ssid", ssid)
                            .put("bssid", bssid)
                            .put("rssi", rssi)
                            .put("link_speed", linkSpeed)
                            .put("ip", ip)
                            .put("signal", signal)
                            .put("icon", "mdi:wifi")
                            .put("mac", macAddress);

                    // A JSON failure above skips this publish entirely, and that broadcast's data
                    // is not sent.
                    publishData(wifiStateTopic, sensorData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
