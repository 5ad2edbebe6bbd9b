/*
 * Announces an installed-apps sensor over MQTT discovery, publishes the device's non-system apps
 * once, and launches an app when a package name arrives on the startapp topic. All topics share
 * the discovery prefix from the base class and a lowercased tracking name, for example
 * ".../sensor/android_tablet_apps/...". mHaveJSONAttributesTopic picks one layout: either state on
 * ".../state" with a list of attribute keys, or state and attributes together on ".../attributes".
 * The constructor, sendInstalledApps and getSensorConfiguration must agree on that layout.
 * canCreate reads the enabled-sensor setting to decide whether an instance should be built at all.
 */
package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsMQTTSensor extends AbstractMqttSensor {
    private static final String TAG = Utils.makeTAG(AppsMQTTSensor.class);
    /**
     * YAML for manual setup when no attributes topic is used; getSensorConfiguration swaps
     * _replace_discover_ and _replace_id_ for the prefix and sensor id.
     */
    private static final String APPS_SENSOR_INSTRUCTION_NO_TOPIC = "" +
            "  - platform: mqtt\n" +
            "    name: \"APPS SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.apps_count }}\"\n" +
            "    json_attributes:\n" +
            "      - icon\n" +
            "      - apps_names\n" +
            "      - apps_packages\n" +
            "\n" +
            "\n" +
            "****RUN KODI SCRIPT EXAMPLE****\n" +
            "\n" +
            "'1547535162322':\n" +
            "  alias: Run Kodi\n" +
            "  sequence:\n" +
            "  - data:\n" +
            "      payload: org.xbmc.kodi\n" +
            "      topic: _replace_discover_/sensor/_replace_id_/startapp\n" +
            "    service: mqtt.publish";
    /**
     * Same YAML for the attributes-topic layout, where state_topic and json_attributes_topic point
     * at the same ".../attributes" topic.
     */
    private static final String APPS_SENSOR_INSTRUCTION_TOPIC = "" +
            "  - platform: mqtt\n" +
            "    name: \"APPS SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.apps_count }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "****RUN KODI SCRIPT EXAMPLE****\n" +
            "\n" +
            "'1547535162322':\n" +
            "  alias: Run Kodi\n" +
            "  sequence:\n" +
            "  - data:\n" +
            "      payload: org.xbmc.kodi\n" +
            "      topic: _replace_discover_/sensor/_replace_id_/startapp\n" +
            "    service: mqtt.publish";

    /**
     * onMessageArrived compares incoming topics against this exact string; the payload is taken as
     * a package name.
     */
    private final String mStartAppTopic;

    /**
     * Builds the topics, publishes the discovery config, then starts the app-list publish on its
     * own thread, so the constructor returns before the package scan finishes.
     */
    public AppsMQTTSensor(MQTTAddon mqttAddon) {
        super(mqttAddon);
        String sensorName = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_apps";
        String sensorConfigTopic = mDiscoveryTopic + "/sensor/" + sensorName + "/config";
        mStartAppTopic = mDiscoveryTopic + "/sensor/" + sensorName + "/startapp";

        String sensorStateTopic;
        if (!mHaveJSONAttributesTopic) {
            sensorStateTopic = mDiscoveryTopic + "/sensor/" + sensorName + "/" + "state";
        } else {
            sensorStateTopic = mDiscoveryTopic + "/sensor/" + sensorName + "/" + "attributes";
        }

        JSONObject mqttData = new JSONObject();
        try {
            mqttData.put("name", Utils.getTrackingName(mContext) + " Apps");
            mqttData.put("value_template", "{{ value_json.apps_count }}");
            mqttData.put("state_topic", sensorStateTopic);
            if (!mHaveJSONAttributesTopic) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put("icon").put("apps_names").put("apps_packages");
                // mJSONAttributes comes from the base class and is used as a key; in list mode its
                // value is the array of attribute names, in topic mode it is the topic string.
                mqttData.put(mJSONAttributes, jsonArray);
            } else {
                mqttData.put(mJSONAttributes, sensorStateTopic);
            }
        } catch (JSONException e) {
            // A JSONException only prints; the partly filled config is still published below.
            e.printStackTrace();
        }
        publishData(sensorConfigTopic, mqttData);

        sendInstalledApps();
    }

    /**
     * Example: tracking name "Tablet" with no discovery setting stored gives
     * "homeassistant/sensor/android_tablet_apps/...". The layout is read from settings through
     * Utils because no instance exists here.
     */
    public static String getSensorConfiguration(Context context) {
        String discoveryPath = Utils.getSharedStringValue(context, "setting_mqtt_discovery", "homeassistant");
        if ("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context))) {
            return APPS_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_", "android_" + Utils.getTrackingName(context).toLowerCase() + "_apps")
                    .replace("_replace_discover_", discoveryPath);
        } else {
            return APPS_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_", "android_" + Utils.getTrackingName(context).toLowerCase() + "_apps")
                    .replace("_replace_discover_", discoveryPath);
        }
    }

    /**
     * Returns true only when the setting parses as a JSON array with an element whose string form
     * is "12"; an empty setting, malformed JSON or no match all give false.
     */
    public static boolean canCreate(Context context) {
        String sensors = Utils.getSharedStringValue(context, "setting_mqtt_sensors", "");
        Log.d(TAG, "canCreate: sensors = " + sensors);
        if (TextUtils.isEmpty(sensors)) {
            Log.e(TAG, "canCreate: no sensors enabled. Do not allow AppsMQTTSensor addon");
            return false;
        } else {
            // getString coerces each element to text, so a stored number 12 and a stored string
            // "12" both match.
            String appSensorsId = String.valueOf(12);
            try {
                JSONArray jsonArray = new JSONArray(sensors);
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (appSensorsId.equals(jsonArray.getString(i))) {
                        Log.d(TAG, "canCreate: MQTT apps sensor is enabled");
                        return true;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "canCreate: exception = " + e.toString());
            }
            return false;
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void onMessageArrived(String topic, String msg) {
            // Messages on any other topic are ignored.
            if(mStartAppTopic.equals(topic)) {
                Log.d(TAG, "onMessageArrived: app to start = " + msg);
                // The launch is posted to the main looper. A null launch intent, for a package
                // with no launcher activity, does nothing, and any exception is only logged.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(msg);
                        if (intent != null) mContext.startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "onMessageArrived: exception = " + e.toString());
                    }
                });
            }
    }

        /**
         * Apps carrying FLAG_SYSTEM are the ones left out of the published list.
         */
        private boolean isSystemPackage(PackageInfo pkgInfo) {
            return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }

    private void sendInstalledApps() {
        // Each call starts a new thread, because listing every package and loading each label can
        // be slow.
        new Thread(() -> {
            JSONObject attributes = new JSONObject();
            try {
                attributes.put("icon", "mdi:apps");
                JSONArray names = new JSONArray();
                JSONArray packages = new JSONArray();
                final List<PackageInfo> packInfos = mContext.getPackageManager().getInstalledPackages(0);

                // Names and packages are appended together, so index i of apps_names belongs to
                // index i of apps_packages.
                for (int i = 0; i < packInfos.size(); i++) {
                    PackageInfo p = packInfos.get(i);
                    if (!isSystemPackage(p)) {
                        final String appName = p.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
                        final String packageName = p.applicationInfo.packageName;
                        Log.d(TAG, "sendInstalledApps: app = " + appName + " package = " + packageName);
                        packages.put(packageName);
                        names.put(appName);
                    }
                }
                attributes.put("apps_names", names);
                attributes.put("apps_packages", packages);
                // apps_count is what value_template turns into the state, for example 3 user apps
                // give state 3.
                attributes.put("apps_count", names.length());

                String path = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_apps";
                String appsTopic;
                // Mirrors the constructor's choice so the data lands on the state_topic announced
                // in the config.
                if (mHaveJSONAttributesTopic) {
                    appsTopic = mDiscoveryTopic + "/sensor/" + path + "/" + "attributes";
                } else {
                    appsTopic = mDiscoveryTopic + "/sensor/" + path + "/" + "state";
                }

                publishData( appsTopic, attributes);
            } catch (JSONException e) {
                Log.e(TAG, "sendInstalledApps: exception = " + e.toString());
            }
        }).start();

    }
}
