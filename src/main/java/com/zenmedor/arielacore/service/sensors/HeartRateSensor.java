/*
 * Publishes the heart-rate sensor's readings as a sensor entity. The constructor subscribes to
 * Android sensor events. When the MQTT setting for this class is on, it also registers the
 * attribute keys it will send. The static registerMobileApi announces the sensor to the mobile-app
 * channel with a zero starting state. Each onSensorChanged truncates the reading to an int and
 * sends it through updateSensor only if it differs from the last sent value and 10 seconds have
 * passed; mLastValue and mLastTime carry that throttle state between events.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartRateSensor extends AbstractSensor implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(HeartRateSensor.class);

    /**
     * Passed to the base constructor and used as the key for each isSensorEnabled settings check
     * in this class.
     */
    private static final int SENSOR_CLASS = 23;
    private static final String SENSOR_NAME = " Heart Rate Sensor";
    private static final String SENSOR_ID = "_heart_rate";
    private static final String SENSOR_UOM = "bpm";
    private static final String SENSOR_ICON = "mdi:cards-heart";


    private SensorManager mSensorManager;
    private Sensor mHeartRateSensor;
    /**
     * The last sent reading and its send time in milliseconds both start at zero. The first
     * nonzero reading therefore passes the time check, since currentTimeMillis is far more than 10
     * s past zero.
     */
    private int mLastValue;
    private long mLastTime;

    public HeartRateSensor(SensorsAddon sensorsAddon) {
        // The entity name is the lowercased tracking name followed by SENSOR_NAME, which begins
        // with a space; no device class is given.
        super(sensorsAddon, null, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
            if (mHeartRateSensor != null) {
                if (Utils.DEBUG) Log.d(TAG, "onCreate: have sensor = " + Sensor.TYPE_HEART_RATE);
                // With no Handler given, events arrive on the main thread. If the manager or
                // sensor is missing, no listener is registered and only the MQTT step below runs.
                mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_UI);
            } else Log.e(TAG, "onCreate: no sensor with Id = " + Sensor.TYPE_HEART_RATE);
        } else Log.e(TAG, "onCreate: null sensors manager");

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray attributes = new JSONArray();
            attributes.put("sensor_name").put("vendor").put("version").put("power").put("resolution").put("icon").put("max_range");
            registerMQTTSensor(attributes);
        }
    }

    public static void registerMobileApi(Context context) {
        JSONObject jsonObject = new JSONObject();
        Sensor heartRateSensor = Utils.getSensor(context, Sensor.TYPE_HEART_RATE);
        if (heartRateSensor == null) {
            Log.e(TAG, "registerMobileApi: failed to retrieve heart rate  sensor");
            return;
        }
        // A JSONException is only printed; registration still goes ahead with the keys added
        // before it.
        try {
            jsonObject.put("state", 0);
            jsonObject.put("sensor_name", heartRateSensor.getName());
            jsonObject.put("vendor", heartRateSensor.getVendor());
            jsonObject.put("version", heartRateSensor.getVersion());
            jsonObject.put("power", heartRateSensor.getPower() + " mA");
            jsonObject.put("resolution", heartRateSensor.getResolution());
            jsonObject.put("max_range", heartRateSensor.getMaximumRange());
            jsonObject.put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        registerMobileAPISensor(context, jsonObject, null, SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

    /**
     * True only when the main setting enables this class and at least one of the MQTT or
     * mobile-app settings also does.
     */
    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS))
            return false;
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) || isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            // Nulling the sensor makes a late event return early in onSensorChanged. A second
            // cleanup does nothing because the manager is already null.
            mHeartRateSensor = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int newValue;
        if (event.values.length > 0) {
            // Truncation means 72.9 is sent as 72 and compares equal to an earlier 72.
            newValue = (int) event.values[0];
            Log.e(TAG, "onSensorChanged: new value = " + newValue);
        } else {
            Log.e(TAG, "onSensorChanged: don't have any value");
            return;
        }
        if (mHeartRateSensor == null) {
            Log.e(TAG, "sendSensorData: null heart rate sensor");
            return;
        }
        if (mLastValue == newValue) {
            Log.e(TAG, "sendSensorData: last sended data = new value which is = " + newValue);
            return;
        }
        long timeNow = System.currentTimeMillis();
        // Throttled readings are dropped, not queued. After a send at 100000 ms, a change at
        // 105000 ms is ignored, and the next differing reading after 110000 ms goes out.
        if ((timeNow - mLastTime) < 10 * 1000) {
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("state", String.valueOf(newValue));
            jsonObject.put("sensor_name", mHeartRateSensor.getName());
            jsonObject.put("vendor", mHeartRateSensor.getVendor());
            jsonObject.put("version", mHeartRateSensor.getVersion());
            jsonObject.put("power", mHeartRateSensor.getPower() + " mA");
            jsonObject.put("resolution", mHeartRateSensor.getResolution());
            jsonObject.put("max_range", mHeartRateSensor.getMaximumRange());
            jsonObject.put("icon", SENSOR_ICON);

            updateSensor(jsonObject, SENSOR_ICON, String.valueOf(newValue));
            // Throttle state moves only after a successful updateSensor call, so a JSONException
            // leaves the next reading free to send.
            mLastTime = timeNow;
            mLastValue = newValue;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
