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
 * Publishes the first value of one hardware sensor as a whole number, only on change and at most once every 10 seconds.
 */
abstract class HardwareValueSensor extends AbstractSensor implements SensorEventListener {
    enum Kind {
        PRESSURE(PressureSensor.class, Sensor.TYPE_PRESSURE, SensorsAddon.SENSOR_PRESSURE, " Pressure Sensor", "_pressure", "hPa", "mdi:gauge"),
        PROXIMITY(ProximitySensor.class, Sensor.TYPE_PROXIMITY, SensorsAddon.SENSOR_PROXIMITY, " Proximity Sensor", "_proximity", "cm", "mdi:signal-distance-variant");

        final String tag, label, id, uom, icon;
        final int type, sensorClass;

        Kind(Class<?> clazz, int type, int sensorClass, String label, String id, String uom, String icon) {
            this.tag = Utils.makeTAG(clazz);
            this.type = type;
            this.sensorClass = sensorClass;
            this.label = label;
            this.id = id;
            this.uom = uom;
            this.icon = icon;
        }
    }

    private final Kind mKind;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private int mLastValue;
    private long mLastTime;

    HardwareValueSensor(SensorsAddon sensorsAddon, Kind kind) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_PRESSURE, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + kind.label, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, kind.id, kind.uom, kind.sensorClass);
        mKind = kind;

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(kind.type);
            if (mSensor != null) {
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
            } else Log.e(kind.tag, "onCreate: no sensor with Id = " + kind.type);
        } else Log.e(kind.tag, "onCreate: null sensors manager");

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", kind.sensorClass)) {
            JSONArray attributes = new JSONArray();
            attributes.put("sensor_name").put("vendor").put("version").put("power").put("resolution").put("icon").put("max_range");
            registerMQTTSensor(attributes);
        }
    }

    static void registerMobileApi(Context context, Kind kind) {
        Sensor s = Utils.getSensor(context, kind.type);
        if (s == null) {
            Log.e(kind.tag, "registerMobileApi: failed to retrieve " + kind.label.trim().toLowerCase());
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("state", 0);
            putSensorInfo(json, s, kind.icon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        registerMobileAPISensor(context, json, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_PRESSURE.getDeviceClass(), kind.icon, Utils.getTrackingName(context).toLowerCase() + kind.label, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), kind.id, kind.uom);
    }

    static boolean isSensorEnabled(Context context, Kind kind) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", kind.sensorClass))
            return false;
        return isSensorEnabled(context, "setting_active_mqtt_sensors", kind.sensorClass) || isSensorEnabled(context, "setting_active_mobile_app_sensors", kind.sensorClass);
    }

    @Override
    public void cleanup() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mSensor = null;
        }
    }

    private static void putSensorInfo(JSONObject json, Sensor s, String icon) throws JSONException {
        json.put("sensor_name", s.getName());
        json.put("vendor", s.getVendor());
        json.put("version", s.getVersion());
        json.put("power", s.getPower() + " mA");
        json.put("resolution", s.getResolution());
        json.put("max_range", s.getMaximumRange());
        json.put("icon", icon);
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
            putSensorInfo(json, sensor, mKind.icon);
            updateSensor(json, mKind.icon, String.valueOf(value));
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
