/*
 * Announces a battery sensor over MQTT discovery and then republishes battery data each time the
 * system broadcasts a battery change. A receiver registered in the constructor and unregistered in
 * cleanup drives this. The rounded percentage becomes the state through value_template "{{
 * value_json.level }}". Voltage, temperature, status, power source, health, technology and an icon
 * go along as JSON attributes. Topic layout follows mHaveJSONAttributesTopic in the same way for
 * the config and every update. canCreate allows the sensor only when the enabled-sensor setting
 * lists "1".
 */
package com.zenmedor.arielacore.service.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryMqttSensor extends AbstractMqttSensor {
    private static final String TAG = Utils.makeTAG(BatteryMqttSensor.class);

    /**
     * Manual YAML when attributes are listed by key; placeholders are filled in
     * getSensorConfiguration.
     */
    private static final String BATTERY_SENSOR_INSTRUCTION_NO_TOPIC = "" +
            "  - platform: mqtt\n" +
            "    name: \"BATTERY SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: '%'\n" +
            "    value_template: \"{{ value_json.level }}\"\n" +
            "    json_attributes:\n" +
            "      - voltage\n" +
            "      - temperature\n" +
            "      - status\n" +
            "      - power\n" +
            "      - health\n" +
            "      - technology";
    /**
     * Manual YAML for the attributes-topic layout, with state and attributes on the same topic.
     */
    private static final String BATTERY_SENSOR_INSTRUCTION_TOPIC = "" +
            "  - platform: mqtt\n" +
            "    name: \"BATTERY SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: '%'\n" +
            "    value_template: \"{{ value_json.level }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";

    /**
     * Kept so cleanup can unregister the same receiver instance.
     */
    private BatteryStatusReceiver mReceiver;

    public BatteryMqttSensor(MQTTAddon mqttAddon) {
        super(mqttAddon);

        String sensorName = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_battery";
        String sensorConfigTopic = mDiscoveryTopic + "/sensor/" + sensorName + "/config";

        String sensorStateTopic;
        if (!mHaveJSONAttributesTopic) {
            sensorStateTopic = mDiscoveryTopic + "/sensor/" + sensorName + "/" + "state";
        } else {
            sensorStateTopic = mDiscoveryTopic + "/sensor/" + sensorName + "/" + "attributes";
        }

        JSONObject mqttData = new JSONObject();
        try {
            mqttData.put("name", Utils.getTrackingName(mContext) + " Battery Sensor");
            mqttData.put("state_topic", sensorStateTopic);
            mqttData.put("unit_of_measurement", "%");
            mqttData.put("value_template", "{{ value_json.level }}");

            // In list mode the config names every key the receiver will put into the attributes
            // object.
            if (!mHaveJSONAttributesTopic) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put("voltage")
                        .put("temperature")
                        .put("status")
                        .put("power")
                        .put("health")
                        .put("icon")
                        .put("technology");
                mqttData.put(mJSONAttributes, jsonArray);
            } else {
                mqttData.put(mJSONAttributes, sensorStateTopic);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishData(sensorConfigTopic, mqttData);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver is also handed the current
        // value when it registers, and a first reading goes out without waiting for a change.
        mReceiver = new BatteryStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * True only when the setting is a JSON array containing an element that reads as "1"; empty,
     * unparsable or non-matching settings give false.
     */
    public static boolean canCreate(Context context) {
        String sensors = Utils.getSharedStringValue(context, "setting_mqtt_sensors", "");
        Log.d(TAG, "canCreate: sensors = " + sensors);
        if (TextUtils.isEmpty(sensors)) {
            Log.e(TAG, "canCreate: no sensors enabled. Do not allow BatteryMqttSensor addon");
            return false;
        } else {
            String batterySensorId = String.valueOf(1);
            try {
                JSONArray jsonArray = new JSONArray(sensors);
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (batterySensorId.equals(jsonArray.getString(i))) {
                        Log.d(TAG, "canCreate: MQTT battery sensor is enabled");
                        return true;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "canCreate: exception = " + e.toString());
            }
            return false;
        }
    }

    /**
     * Example: tracking name "Phone" and default prefix give
     * "homeassistant/sensor/android_phone_battery/state" in list mode.
     */
    public static String getSensorConfiguration(Context context) {
        String discoveryPath = Utils.getSharedStringValue(context, "setting_mqtt_discovery", "homeassistant");
        if ("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context))) {
            return BATTERY_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_", "android_" + Utils.getTrackingName(context).toLowerCase() + "_battery")
                    .replace("_replace_discover_", discoveryPath);
        } else {
            return BATTERY_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_", "android_" + Utils.getTrackingName(context).toLowerCase() + "_battery")
                    .replace("_replace_discover_", discoveryPath);
        }
    }

    @Override
    public void cleanup() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // caught and logged, so a repeated cleanup only logs.
        if (mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    private class BatteryStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }

            String action = intent.getAction();
            Log.d(TAG, "onReceive intent = " + action);
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Percentage is level divided by scale, times 100, rounded. Level 57 with scale
                // 100 gives 57.0, and level 3 with scale 4 gives 75.0. Math.round returns an int
                // that is widened back to float, so the JSON value carries a decimal point.
                final float batteryPercentage = Math.round(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100);

                String path = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_battery";
                String batteryTopic;
                // Must match the state_topic sent in the constructor's config, or the state will
                // not reach the announced sensor.
                if (!mHaveJSONAttributesTopic) {
                    batteryTopic = mDiscoveryTopic + "/sensor/" + path + "/" + "state";
                } else {
                    batteryTopic = mDiscoveryTopic + "/sensor/" + path + "/" + "attributes";
                }
                JSONObject attributes = new JSONObject();
                try {

                    // A missing status extra (-1) and unlisted values fall through to "unknown".
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    final String charging;
                    switch (status) {
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            charging = "charging";
                            break;
                        case BatteryManager.BATTERY_STATUS_DISCHARGING:
                            charging = "discharging";
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            charging = "full";
                            break;
                        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                            charging = "not charging";
                            break;
                        case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        default:
                            charging = "unknown";
                    }

                    // Not plugged in (0) or a missing extra (-1) land in default, which sets
                    // usbCharge to "Unplugged".
                    int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    final String usbCharge, acCharge, wirelessCharge;
                    switch (chargePlug) {
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            wirelessCharge = "Wireless";
                            acCharge = "";
                            usbCharge = "";
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            wirelessCharge = "";
                            acCharge = "";
                            usbCharge = "USB";
                            break;
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            wirelessCharge = "";
                            acCharge = "AC";
                            usbCharge = "";
                            break;
                        default:
                            wirelessCharge = "";
                            acCharge = "";
                            usbCharge = "Unplugged";
                    }
                    // Takes the first non-empty of AC, USB and wireless, otherwise "Unplugged".
                    // Each case fills exactly one of them, so AC gives "AC" and the default case
                    // gives "Unplugged".
                    String charger = acCharge.isEmpty() ? usbCharge.isEmpty() ? wirelessCharge.isEmpty() ? "Unplugged" : wirelessCharge : usbCharge : acCharge;

                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                    // Stays empty when the health extra matches none of the listed constants.
                    String healthString = "";
                    switch (health) {
                        case BatteryManager.BATTERY_HEALTH_COLD:
                            healthString = "cold";
                            break;
                        case BatteryManager.BATTERY_HEALTH_DEAD:
                            healthString = "dead";
                            break;
                        case BatteryManager.BATTERY_HEALTH_GOOD:
                            healthString = "good";
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                            healthString = "over-voltage";
                            break;
                        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                            healthString = "overheat";
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                            healthString = "unknown";
                            break;
                        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                            healthString = "failure";
                            break;
                        default:
                            // an unrecognised health value also reports the charger as unplugged
                            charger = "Unplugged";
                    }

                    attributes.put("level", batteryPercentage);
                    // Voltage extra is in millivolts, for example 4123 becomes "4123 mV"; a
                    // missing extra gives "-1 mV".
                    attributes.put("voltage", intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) + " mV");
                    // Temperature extra is in tenths of a degree, so 315 becomes 31.5 and is sent
                    // as the string "31.5".
                    float temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10f;
                    attributes.put("temperature", String.valueOf(temp));
                    attributes.put("status", charging);
                    attributes.put("power", charger);
                    attributes.put("health", healthString);
                    attributes.put("technology", intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));

                    // HassUtils picks the icon from the integer percentage; the charging variant
                    // is used only for status "charging", not for "full".
                    attributes.put("icon", charging.equals("charging") ? HassUtils.getBatteryMDICharging((int) batteryPercentage) : HassUtils.getBatteryMDI((int) batteryPercentage));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Published even after a JSONException, carrying whatever attributes were set
                // before it.
                publishData(batteryTopic, attributes);
            }
        }
    }
}
