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

/**
 * Publishes the proximity distance in whole cm, only on change and at most once every 10 seconds.
 */
public class ProximitySensor extends AbstractSensor implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(ProximitySensor.class);

    private static final int SENSOR_CLASS = 26;
    private static final String SENSOR_NAME = " Proximity Sensor";
    private static final String SENSOR_ID = "_proximity";
    private static final String SENSOR_UOM = "cm";
    private static final String SENSOR_ICON = "mdi:signal-distance-variant";

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private int mLastValue;
    private long mLastTime;

    public ProximitySensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_PRESSURE, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (mSensor != null) {
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
            } else Log.e(TAG, "onCreate: no sensor with Id = " + Sensor.TYPE_PROXIMITY);
        } else Log.e(TAG, "onCreate: null sensors manager");

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray attributes = new JSONArray();
            attributes.put("sensor_name").put("vendor").put("version").put("power").put("resolution").put("icon").put("max_range");
            registerMQTTSensor(attributes);
        }
    }

    public static void registerMobileApi(Context context) {
        Sensor s = Utils.getSensor(context, Sensor.TYPE_PROXIMITY);
        if (s == null) {
            Log.e(TAG, "registerMobileApi: failed to retrieve proximity sensor");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("state", 0);
            putSensorInfo(json, s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        registerMobileAPISensor(context, json, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_PRESSURE.getDeviceClass(), SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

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
            mSensor = null;
        }
    }

    private static void putSensorInfo(JSONObject json, Sensor s) throws JSONException {
        json.put("sensor_name", s.getName());
        json.put("vendor", s.getVendor());
        json.put("version", s.getVersion());
        json.put("power", s.getPower() + " mA");
        json.put("resolution", s.getResolution());
        json.put("max_range", s.getMaximumRange());
        json.put("icon", SENSOR_ICON);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int value = event.values.length > 0 ? (int) event.values[0] : -1;
        Sensor sensor = mSensor;
        if (sensor == null || value == mLastValue) return;
        long now = System.currentTimeMillis();
        if (now - mLastTime < 10000) return;
        try {
            JSONObject json = new JSONObject();
            json.put("state", value);
            putSensorInfo(json, sensor);
            updateSensor(json, SENSOR_ICON, String.valueOf(value));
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
