package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the first value of one hardware sensor as a whole number, only on change and at most once every 10 seconds.
 */
abstract class HardwareValueMqttSensor extends AbstractMqttSensor implements SensorEventListener {
    private final String mIcon;
    private final SensorManager mSensorManager;
    private final String mStateTopic;
    private Sensor mSensor;
    private int mLastValue;
    private long mLastTime;

    HardwareValueMqttSensor(MQTTAddon parent, int type, String id, String label, String uom, String icon) {
        super(parent);
        mIcon = icon;
        String sensorId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + id;
        mStateTopic = mDiscoveryTopic + "/sensor/" + sensorId + (mHaveJSONAttributesTopic ? "/attributes" : "/state");

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager != null ? mSensorManager.getDefaultSensor(type) : null;
        if (mSensor == null) {
            Log.e(Utils.makeTAG(getClass()), getClass().getSimpleName() + ": no sensor");
            return;
        }
        JSONObject config = new JSONObject();
        try {
            config.put("name", Utils.getTrackingName(mContext) + label);
            config.put("state_topic", mStateTopic);
            config.put("unit_of_measurement", uom);
            config.put("value_template", "{{ value_json.state }}");
            if (!mHaveJSONAttributesTopic) {
                config.put(mJSONAttributes, new JSONArray().put("sensor_name").put("vendor").put("version")
                        .put("power").put("resolution").put("icon").put("max_range"));
            } else {
                config.put(mJSONAttributes, mStateTopic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishData(mDiscoveryTopic + "/sensor/" + sensorId + "/config", config);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void cleanup() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int value = event.values.length > 0 ? (int) event.values[0] : -1;
        long now = System.currentTimeMillis();
        if (mSensor == null || value == mLastValue || now - mLastTime < 10000L) return;
        try {
            JSONObject json = new JSONObject();
            json.put("state", value);
            json.put("sensor_name", mSensor.getName());
            json.put("vendor", mSensor.getVendor());
            json.put("version", mSensor.getVersion());
            json.put("power", mSensor.getPower() + " mA");
            json.put("resolution", mSensor.getResolution());
            json.put("max_range", mSensor.getMaximumRange());
            json.put("icon", mIcon);
            publishData(mStateTopic, json);
            mLastTime = now;
            mLastValue = value;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
