/*
 * Reports ambient light from the default light sensor as an illuminance entity. It follows the
 * same flow as the other sensor listeners here: it registers for events in the constructor,
 * optionally registers MQTT attribute keys, and announces the sensor to the mobile-app channel
 * through the static registerMobileApi. onSensorChanged forwards a truncated lux value only when
 * it differs from the last sent one and 10 seconds have passed. cleanup and onSensorChanged lock
 * on the instance, so the sensor fields cannot be cleared while a reading is being sent.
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

public class LightSensor extends AbstractSensor implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(LightSensor.class);

    /**
     * Passed to the base constructor and used as the key for each isSensorEnabled settings check
     * below.
     */
    private static final int SENSOR_CLASS = 2;
    private static final String SENSOR_NAME = " Light Sensor";
    private static final String SENSOR_ID = "_light";
    private static final String SENSOR_UOM = "lux";
    private static final String SENSOR_ICON = "mdi:led-on";

    private SensorManager mSensorManager;
    private Sensor mLightSensor;
    /**
     * Both start at zero. A first reading of zero lux is treated as unchanged, while any other
     * first reading passes the time check.
     */
    private int mLastValue;
    private long mLastTime;

    public LightSensor(SensorsAddon sensorsAddon) {
        // Unlike the heart-rate sensor, this entity carries the illuminance device class.
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (mLightSensor != null) {
                if (Utils.DEBUG) Log.d(TAG, "onCreate: have sensor = " + Sensor.TYPE_LIGHT);
                // Events are delivered on the main thread at the UI rate; when the sensor is
                // absent nothing is registered.
                mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_UI);
            } else Log.e(TAG, "onCreate: no sensor with Id = " + Sensor.TYPE_LIGHT);
        } else Log.e(TAG, "onCreate: null sensors manager");

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray attributes = new JSONArray();
            // These keys match the non-state keys that onSensorChanged puts into each payload.
            attributes.put("sensor_name").put("vendor").put("version").put("power").put("resolution").put("icon").put("max_range");
            registerMQTTSensor(attributes);
        }
    }

    public static void registerMobileApi(Context context) {
        JSONObject jsonObject = new JSONObject();
        Sensor lightSensor = Utils.getSensor(context, Sensor.TYPE_LIGHT);
        if (lightSensor == null) {
            Log.e(TAG, "registerMobileApi: failed to retrieve light sensor");
            return;
        }
        try {
            jsonObject.put("state", 0);
            jsonObject.put("sensor_name", lightSensor.getName());
            jsonObject.put("vendor", lightSensor.getVendor());
            jsonObject.put("version", lightSensor.getVersion());
            jsonObject.put("power", lightSensor.getPower() + " mA");
            jsonObject.put("resolution", lightSensor.getResolution());
            jsonObject.put("max_range", lightSensor.getMaximumRange());
            jsonObject.put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            // The failure is only printed, and registration still proceeds with any keys already
            // added.
            e.printStackTrace();
        }
        registerMobileAPISensor(context, jsonObject, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE.getDeviceClass(), SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS))
            return false;
        // Requires the main setting plus either the MQTT or the mobile-app setting for this class.
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) || isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        if (mSensorManager != null) {
            // Shares the instance lock with onSensorChanged, so the unregister and nulling cannot
            // overlap a send in progress.
            synchronized (this){
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
                mLightSensor = null;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // An event with no values keeps -1 and still passes through the checks below.
        int newValue = -1;
        if (event.values.length > 0) {
            newValue = (int) event.values[0];
        } else {
            Log.e(TAG, "onSensorChanged: don't have any value");
        }
        synchronized (this) {
            // This is null after cleanup, so events delivered late stop here.
            if (mLightSensor == null) {
                Log.e(TAG, "sendSensorData: null light sensor");
                return;
            }
            if (mLastValue == newValue) {
                Log.e(TAG, "sendSensorData: last sended data = new value");
                return;
            }
            long timeNow = System.currentTimeMillis();
            // Readings inside the 10-second window are discarded. A send at 50000 ms blocks every
            // change until 60000 ms.
            if ((timeNow - mLastTime) < 10 * 1000) {
                Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("state", String.valueOf(newValue));
                jsonObject.put("sensor_name", mLightSensor.getName());
                jsonObject.put("vendor", mLightSensor.getVendor());
                jsonObject.put("version", mLightSensor.getVersion());
                jsonObject.put("power", mLightSensor.getPower() + " mA");
                jsonObject.put("resolution", mLightSensor.getResolution());
                jsonObject.put("max_range", mLightSensor.getMaximumRange());
                jsonObject.put("icon", SENSOR_ICON);

                updateSensor(jsonObject, SENSOR_ICON, String.valueOf(newValue));
                // Updated only after a successful send, so a JSONException does not start a new
                // throttle window.
                mLastTime = timeNow;
                mLastValue = newValue;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
