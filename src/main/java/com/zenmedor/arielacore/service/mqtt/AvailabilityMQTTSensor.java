package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the current time every 60 seconds, so the server can tell the app is still running.
 */
public class AvailabilityMQTTSensor extends AbstractMqttSensor {
    private static final String SENSOR_ID = "_availability";
    private static final String SENSOR_ICON = "mdi:lifebuoy";

    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
    private final String mStateTopic;
    private final Timer mTimer = new Timer();

    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_ARIELA_AVAILABILITY);
    }

    public AvailabilityMQTTSensor(MQTTAddon parent) {
        super(parent);
        String sensorId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + SENSOR_ID;
        mStateTopic = mDiscoveryTopic + "/sensor/" + sensorId + (mHaveJSONAttributesTopic ? "/attributes" : "/state");

        JSONObject config = new JSONObject();
        try {
            config.put("name", Utils.getTrackingName(mContext) + " Availability");
            config.put("state_topic", mStateTopic);
            config.put("value_template", "{{ value_json.state }}");
            config.put(mJSONAttributes, mHaveJSONAttributesTopic ? mStateTopic : new JSONArray().put("icon"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishData(mDiscoveryTopic + "/sensor/" + sensorId + "/config", config);

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    publishData(mStateTopic, new JSONObject().put("state", mDateFormat.format(new Date())).put("icon", SENSOR_ICON));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 60000);
    }

    @Override
    public void cleanup() {
        mTimer.cancel();
    }
}
