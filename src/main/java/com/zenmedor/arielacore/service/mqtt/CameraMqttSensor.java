package com.zenmedor.arielacore.service.mqtt;

import android.os.Handler;
import android.os.Looper;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.sensors.CameraShot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared code of FrontCameraMQTTSensor and BackCameraMQTTSensor: announces an MQTT camera on
 * "<prefix>/camera/android_<name><suffix>" and, on any message to "<that topic>/get<suffix>", takes one
 * JPEG picture with the camera facing the given way and publishes its bytes to the camera topic.
 */
abstract class CameraMqttSensor extends AbstractMqttSensor {

    private final int mFacing;
    private final String mCameraTopic;
    private final String mTriggerTopic;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CameraShot mShot = new CameraShot();

    CameraMqttSensor(MQTTAddon parent, int facing, String suffix, String name) {
        super(parent);
        mFacing = facing;
        String sensorId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + suffix;
        mCameraTopic = mDiscoveryTopic + "/camera/" + sensorId;
        mTriggerTopic = mCameraTopic + "/get" + suffix;

        JSONObject config = new JSONObject();
        try {
            config.put("name", Utils.getTrackingName(mContext) + name);
            config.put("topic", mCameraTopic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishData(mCameraTopic + "/config", config);
    }

    @Override
    public void cleanup() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(mShot::release);
    }

    @Override
    public void onMessageArrived(String topic, String message) {
        // Camera calls and their callbacks run on the main looper.
        if (mTriggerTopic.equals(topic)) mHandler.post(() -> mShot.take(mFacing, data -> publishData(mCameraTopic, data)));
    }
}
