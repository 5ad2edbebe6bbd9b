package com.zenmedor.arielacore.service.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.NotificationService;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the last notification posted on the device, as broadcast by NotificationService: the
 * title as state, with message, title and packageName as attributes.
 */
public class NotificationMQTTSensor extends AbstractMqttSensor {
    private static final String TAG = Utils.makeTAG(NotificationMQTTSensor.class);

    private static final String SENSOR_ID = "_notification_grabber";
    private static final String SENSOR_ICON = "mdi:bell-ring";

    private final String mStateTopic;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra(NotificationService.NOTIFICATION_GRABBER_TITLE);
            try {
                JSONObject json = new JSONObject();
                json.put("state", title != null ? title : "");
                json.put("message", intent.getStringExtra(NotificationService.NOTIFICATION_GRABBER_MESSAGE));
                json.put("title", title);
                json.put("packageName", intent.getStringExtra(NotificationService.NOTIFICATION_GRABBER_PACKAGE));
                json.put("icon", SENSOR_ICON);
                publishData(mStateTopic, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_NOTIFICATION_GRABBER);
    }

    public NotificationMQTTSensor(MQTTAddon parent) {
        super(parent);
        String sensorId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + SENSOR_ID;
        mStateTopic = mDiscoveryTopic + "/sensor/" + sensorId + (mHaveJSONAttributesTopic ? "/attributes" : "/state");

        JSONObject config = new JSONObject();
        try {
            config.put("name", Utils.getTrackingName(mContext) + " Notification Grabber");
            config.put("state_topic", mStateTopic);
            config.put("value_template", "{{ value_json.state }}");
            config.put(mJSONAttributes, mHaveJSONAttributesTopic ? mStateTopic
                    : new JSONArray().put("message").put("title").put("packageName").put("icon"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishData(mDiscoveryTopic + "/sensor/" + sensorId + "/config", config);

        mContext.registerReceiver(mReceiver, new IntentFilter(NotificationService.NOTIFICATION_GRABBER_INTENT));
    }

    @Override
    public void cleanup() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
        }
    }
}
