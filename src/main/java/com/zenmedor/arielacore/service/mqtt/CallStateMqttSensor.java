/*
 * Announces a phone call-state sensor over MQTT and then publishes the device's current call state
 * each time it changes. The constructor builds the sensor's topics from the inherited discovery
 * prefix and publishes a JSON config message, then registers a PhoneListener on the main thread.
 * Each call-state change goes through sendCallState, which maps the state to a label and icon and
 * publishes them to the state topic or the attributes topic. getSensorConfiguration produces an
 * equivalent YAML snippet from shared settings, canCreate decides from settings whether the sensor
 * should exist, and cleanup unregisters the listener.
 */
package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallStateMqttSensor extends AbstractMqttSensor {

    private static final String TAG = Utils.makeTAG(CallStateMqttSensor.class);
    private PhoneListener mPhoneListener;

    /**
     * YAML template for the separate-state-topic layout; the `_replace_id_` and
     * `_replace_discover_` placeholders are substituted in getSensorConfiguration.
     */
    private static final String PHONE_CALL_SENSOR_INSTRUCTION_NO_ATTRIB =
            "  - platform: mqtt\n" +
                    "    name: \"PHONE CALL SENSOR NAME\"\n" +
                    "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
                    "    value_template: \"{{ value_json.state }}\"\n" +
                    "    json_attributes:\n" +
                    "      - icon\n";

    /**
     * Variant where state and attributes share one `attributes` topic, matching what sendCallState
     * publishes when the attributes-topic mode is on.
     */
    private static final String PHONE_CALL_SENSOR_INSTRUCTION_ATTRIBUTE =
            "  - platform: mqtt\n" +
                    "    name: \"PHONE CALL SENSOR NAME\"\n" +
                    "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
                    "    value_template: \"{{ value_json.state }}\"\n" +
                    "    json_attributes_topic : \"_replace_discover_/sensor/_replace_id_/attributes\"";

    public static String getSensorConfiguration(Context pContext) {
        final String discoveryPrefix = Utils.getSharedStringValue(pContext, "setting_mqtt_discovery", "homeassistant");
        final String jsonAttributes = Utils.getJSONAttributesTopic(pContext);
        final String instruction;

        // The template is chosen by the stored attributes setting, not the instance field, so this
        // static method works without a sensor object; a tracking name "Pixel" gives the id
        // `android_pixel_callstate`.
        if ("json_attributes_topic".equals(jsonAttributes)) {
            instruction = PHONE_CALL_SENSOR_INSTRUCTION_ATTRIBUTE.
                    replace("_replace_id_", "android_" + Utils.getTrackingName(pContext).toLowerCase() + "_callstate")
                    .replace("_replace_discover_", discoveryPrefix);
        } else {
            instruction = PHONE_CALL_SENSOR_INSTRUCTION_NO_ATTRIB
                    .replace("_replace_id_", "android_" + Utils.getTrackingName(pContext).toLowerCase() + "_callstate")
                    .replace("_replace_discover_", discoveryPrefix);
        }

        return instruction;
    }

    public CallStateMqttSensor(MQTTAddon pMQTTAddon) {
        super(pMQTTAddon);

        // Must match the sensor name rebuilt in sendCallState and getSensorConfiguration, or
        // config and state land on different topics.
        String sensorName = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_" + "callstate";

        String configTopic = mDiscoveryTopic + "/sensor/" + sensorName + "/config";
        String stateTopicPrefix = mDiscoveryTopic + "/sensor/" + sensorName + "/";
        String stateTopic;
        if (!mHaveJSONAttributesTopic) {
            stateTopic = stateTopicPrefix + "state";
        } else {
            // we publish custom attribute to attributes topic
            stateTopic = stateTopicPrefix + "attributes";
        }

        JSONObject json = new JSONObject();

        try {
            json.put("name", Utils.getTrackingName(mContext) + " Call State");
            json.put("state_topic", stateTopic);
            json.put("value_template", "{{ value_json.state }}");

            // Without an attributes topic, the inherited key mJSONAttributes gets an array listing
            // `icon`; otherwise it gets the shared topic string itself.
            if (!mHaveJSONAttributesTopic) {
                JSONArray jsonAttributes = new JSONArray();
                jsonAttributes.put("icon");
                json.put(mJSONAttributes, jsonAttributes);
            } else {
                json.put(mJSONAttributes, stateTopic);
            }
        } catch (JSONException e) {
            // A failed put is only printed, so the config below is still published, possibly
            // missing fields.
            e.printStackTrace();
        }
        publishData(configTopic, json);

        // PhoneStateListener's default constructor binds to the calling thread's Looper, so it is
        // created and registered on the main thread. mPhoneListener stays null until this runnable
        // runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            mPhoneListener = new PhoneListener();
            TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        });
    }

    /**
     * Reads the `setting_mqtt_sensors` setting as a JSON array and returns true only if an element
     * equals "6". An empty setting, an unparsable one or one without that element yields false.
     */
    public static boolean canCreate(Context pContext) {
        final String sensors = Utils.getSharedStringValue(pContext, "setting_mqtt_sensors", "");
        Log.d(TAG, "canCreate: sensors = " + sensors);

        if (TextUtils.isEmpty(sensors)) {
            Log.e(TAG, "canCreate: no sensors enabled. Do not allow CallStateMqttSensor addon");
            return false;
        }

        String id = String.valueOf(6);
        try {
            JSONArray jsonArray = new JSONArray(sensors);
            for(int i =0; i < jsonArray.length(); i++) {
                // getString turns a numeric element into text, so both `[6]` and `["6"]` match,
                // but `6.0` does not.
                if (id.equals(jsonArray.getString(i))) {
                    Log.d(TAG, "canCreate: MQTT Call State sensor is enabled");
                    return true;
                }
            }
        } catch(JSONException e) {
            Log.e(TAG, "canCreate: exception = " + e.toString());
        }

        return false;
    }

    @Override
    public void cleanup() {
        // we have to unregister the phone listener
        TelephonyManager telephony = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The null check covers a cleanup that arrives before the posted registration has run.
        if (telephony != null && mPhoneListener != null) {
            telephony.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private class PhoneListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(TAG, "onCallStateChanged: state = " + state + " number = " + incomingNumber);

            sendCallState(state);
        }
    }

    /**
     * Publishes one JSON message per state change. RINGING, for example, sends
     * {"icon":"mdi:phone-incoming","state":"ringing"} to `.../android_<name>_callstate/attributes`
     * or `/state`, depending on the mode.
     */
    private void sendCallState(int pState) {
        JSONObject json = new JSONObject();

        String sensorName = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_" + "callstate";
        String topic;
        if (!mHaveJSONAttributesTopic) {
            // state goes separately
            topic = mDiscoveryTopic + "/sensor/" + sensorName + "/" + "state";
        } else {
            // state and attributes share the attributes topic
            topic = mDiscoveryTopic + "/sensor/" + sensorName + "/" + "attributes";
        }

        String stateString;
        String icon = "mdi:phone-hangup";
        switch(pState) {
            // The default label sits with IDLE, so any unrecognised state value is reported as
            // "idle" with the hang-up icon.
            default:
            case TelephonyManager.CALL_STATE_IDLE:
                icon = "mdi:phone-hangup";
                stateString = "idle";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                icon = "mdi:phone-incoming";
                stateString = "ringing";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                icon = "mdi:phone-in-talk";
                stateString = "offhook";
                break;
        }

        try {
            json.put("icon", icon);
            json.put("state", stateString);
            // Publishing happens inside the try, so nothing is sent if building the JSON fails.
            publishData(topic, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
