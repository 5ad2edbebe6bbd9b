/*
 * Reports the device's relative humidity as a sensor built on AbstractSensor. The constructor
 * finds the platform humidity sensor, registers this object as its listener and, when the MQTT
 * setting enables class 9, registers the attribute names with registerMQTTSensor. Each reading
 * then enters onSensorChanged, which drops repeats and readings that come less than 10 seconds
 * after the last one sent, builds a JSON object with the hardware details and hands it to
 * updateSensor. The static registerMobileApi and isSensorEnabled need only a Context, not an
 * instance, and cleanup stops the listener callbacks.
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

public class RelativeHumiditySensor extends AbstractSensor implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(RelativeHumiditySensor.class);

    private Sensor mHumiditySensor;
    private SensorManager mSensorManager;

    private static final String SENSOR_NAME = " Humidity Sensor";
    private static final String SENSOR_ICON = "mdi:water-percent";
    private static final String SENSOR_UOM = "%";
    private static final String SENSOR_ID = "_humidity";
    private static final int SENSOR_CLASS = 9;

    /**
     * Starts at 0, so the first reading always passes the 10-second check.
     */
    private long mLastTime;
    /**
     * Starts at 0, so a first reading of 0 % is dropped as a repeat.
     */
    private int mLastValue;

    public RelativeHumiditySensor(SensorsAddon controller) {
        // The display name is the lowercased tracking name followed by " Humidity Sensor", which
        // supplies the separating space.
        super(controller, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_HUMIDITY,
                Utils.getTrackingName(controller.getContext()).toLowerCase() + SENSOR_NAME,
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR,
                SENSOR_ID,
                SENSOR_UOM,
                SENSOR_CLASS);

        // If the service or the sensor is missing, only an error is logged: no listener is
        // registered and mHumiditySensor stays null, so no readings arrive.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mHumiditySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
            if (mHumiditySensor != null) {
                if (Utils.DEBUG) Log.d(TAG, "onCreate: have sensor = " + Sensor.TYPE_RELATIVE_HUMIDITY);
                // Register the listener for humidity changes
                mSensorManager.registerListener(this,
                        mHumiditySensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.e(TAG, "onCreate: no sensor with Id = " + Sensor.TYPE_RELATIVE_HUMIDITY);
            }
        } else {
            Log.e(TAG, "onCreate: null sensors manager");
        }

        // setup the sensor on MQTT
        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            // These attribute names match the keys that onSensorChanged puts besides "state".
            JSONArray array = new JSONArray();
            array.put("sensor_name").put("vendor").put("version").put("power")
                    .put("resolution").put("icon").put("max_range");
            registerMQTTSensor(array);
        }
    }

    /**
     * Reads the sensor through Utils.getSensor and returns without registering anything when it is
     * absent; otherwise it registers with state 0. If a put throws, the trace is printed and
     * registration still goes ahead with the keys put before the failure.
     */
    public static void registerMobileApi(Context context) {
        JSONObject jsonObject = new JSONObject();

        Sensor sensor = Utils.getSensor(context, Sensor.TYPE_RELATIVE_HUMIDITY);
        if (sensor == null) {
            Log.e(TAG, "registerMobileApi: failed to retrieve sensor");
            return;
        }

        try {
            jsonObject.put("state", 0);
            jsonObject.put("sensor_name", sensor.getName());
            jsonObject.put("vendor", sensor.getVendor());
            jsonObject.put("version", sensor.getVersion());
            jsonObject.put("power", sensor.getPower() + " mA");
            jsonObject.put("resolution", sensor.getResolution());
            jsonObject.put("max_range", sensor.getMaximumRange());
            jsonObject.put("icon", SENSOR_ICON);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        registerMobileAPISensor(context, jsonObject,
                SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_HUMIDITY.getDeviceClass(),
                SENSOR_ICON,
                Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME,
                "",
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(),
                SENSOR_ID,
                SENSOR_UOM);
    }

    /**
     * True only when the main setting enables class 9 and at least one of the MQTT or mobile-app
     * settings does too.
     */
    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return false;
        }
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) ||
                isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        // Nulling the manager makes a second cleanup do nothing, and nulling the sensor makes any
        // late callback return early.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mHumiditySensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int value;
        if (event.values.length > 0) {
            // relative humidity
            value = (int) (event.values[0]);
        } else {
            Log.e(TAG, "onSensorChanged: don't have any value");
            // The -1 marker still goes through the checks below and can be sent as the state.
            value = -1;
        }

        if (mHumiditySensor == null) {
            Log.e(TAG, "sendSensorData: null sensor");
            return;
        }

        if (mLastValue == value) {
            Log.e(TAG, "sendSensorData: last sended data = new value");
            return;
        }

        long currentTime = System.currentTimeMillis();
        // For example, with the last send at 100000 ms, a reading at 105000 ms gives 5000 < 10000
        // and is dropped; it is not stored, so the next differing reading after 10 s is sent.
        if (currentTime - mLastTime < 10 * 1000) { // update sensor info every 10 seconds
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("state", value);
            jsonObject.put("sensor_name", mHumiditySensor.getName());
            jsonObject.put("vendor", mHumiditySensor.getVendor());
            jsonObject.put("version", mHumiditySensor.getVersion());
            jsonObject.put("power", mHumiditySensor.getPower() + " mA");
            jsonObject.put("resolution", mHumiditySensor.getResolution());
            jsonObject.put("max_range", mHumiditySensor.getMaximumRange());
            jsonObject.put("icon", SENSOR_ICON);

            // The JSON carries the state as an int, and the same value is passed again as a
            // string.
            updateSensor(jsonObject, SENSOR_ICON, String.valueOf(value));

            // save the current time was data was sent
            mLastTime = currentTime;
            // Both are updated only after a successful send, so a JSONException leaves the
            // throttle and repeat checks unchanged.
            mLastValue = value;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
