package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.content.Intent;

import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the text of the last NFC tag read, passed in through updateFromIntent with action
 * Constants.ACTION_NFC_TAG_READ and extra Constants.EXTRA_NFC_TAG.
 */
public class NFCMqttSensor extends AbstractMqttSensor {
    private static final String SENSOR_ID = "_nfcreader";
    private static final String SENSOR_ICON = "mdi:nfc";

    private final String mStateTopic;

    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_NFC);
    }

    public NFCMqttSensor(MQTTAddon parent) {
        super(parent);
        String sensorId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + SENSOR_ID;
        mStateTopic = mDiscoveryTopic + "/sensor/" + sensorId + (mHaveJSONAttributesTopic ? "/attributes" : "/state");

        JSONObject config = new JSONObject();
        try {
            config.put("name", Utils.getTrackingName(mContext) + " NFC Reader");
            config.put("state_topic", mStateTopic);
            config.put("value_template", "{{ value_json.state }}");
            config.put(mJSONAttributes, mHaveJSONAttributesTopic ? mStateTopic : new JSONArray().put("icon"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishData(mDiscoveryTopic + "/sensor/" + sensorId + "/config", config);
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void updateFromIntent(Intent intent) {
        if (intent == null || !Constants.ACTION_NFC_TAG_READ.equals(intent.getAction())) return;
        String tag = intent.getStringExtra(Constants.EXTRA_NFC_TAG);
        try {
            publishData(mStateTopic, new JSONObject().put("state", tag != null ? tag : "").put("icon", SENSOR_ICON));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
