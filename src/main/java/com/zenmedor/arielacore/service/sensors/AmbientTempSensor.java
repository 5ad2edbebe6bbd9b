/*
 * Reports the device's ambient temperature sensor in degrees Celsius. The constructor registers a
 * listener and, when MQTT is enabled for it, announces the sensor for discovery. onSensorChanged
 * turns each reading into an integer state and sends it through updateSensor when the value
 * changed and 10 seconds have passed. cleanup stops the listener, and the static registerMobileApi
 * and isSensorEnabled work without an instance.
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

public class AmbientTempSensor extends AbstractSensor implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(AmbientTempSensor.class);

    /**
     * Id looked up in the enabled-sensor settings arrays.
     */
    private static final int SENSOR_CLASS = 6;

    private static final String SENSOR_NAME = " Ambient Temperature Sensor";
    private static final String SENSOR_ICON = "mdi:thermometer";
    private static final String SENSOR_ID = "_ambienttemp";
    /**
     * Degree sign followed by C.
     */
    private static final String SENSOR_UOM = "\u00b0C";

    private SensorManager mSensorManager;
    private Sensor mSensor;

    private long mLastTime;
    /**
     * Last integer temperature sent; readings equal to it are not sent again.
     */
    private int mLastValue;

    public AmbientTempSensor(SensorsAddon sensorsAddon) {
        // Registered with the temperature device class, and registerMobileApi passes the same
        // class, so the two must change together.
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_TEMPERATURE, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase()
                        + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID,
                SENSOR_UOM, SENSOR_CLASS);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            // Have ambient temperature sensor register listener on it.
            if (mSensor != null) {
                if (Utils.DEBUG) Log.d(TAG, "onCreate: have sensor = " + Sensor.TYPE_AMBIENT_TEMPERATURE);
                mSensorManager.registerListener(this, mSensor,
                        SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.e(TAG, "onCreate: no sensor with Id = " + Sensor.TYPE_AMBIENT_TEMPERATURE);
            }
        } else {
            Log.e(TAG, "onCreate: null sensors manager");
        }

        // Attribute names announced for discovery; apart from state, they match the keys
        // onSensorChanged puts in its object.
        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray json = new JSONArray();
            json.put("sensor_name")
                    .put("vendor")
                    .put("version")
                    .put("power")
                    .put("resolution")
                    .put("icon")
                    .put("max_range");
            registerMQTTSensor(json);
        }
    }

    /**
     * Registers with the mobile app API using the default ambient temperature sensor's details and
     * an initial state of 0. It returns early when the device has no such sensor.
     */
    public static void registerMobileApi(Context context) {
        JSONObject json = new JSONObject();
        final Sensor s = Utils.getSensor(context, Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (s == null) {
            Log.e(TAG, "registerMobileApi: failed to retrieve ambient temp sensor");
            return;
        }
        try {
            json.put("state", 0);
            json.put("sensor_name", s.getName());
            json.put("vendor", s.getVendor());
            json.put("version", s.getVersion());
            json.put("power", s.getPower() + " mA");
            json.put("resolution", s.getResolution());
            json.put("max_range", s.getMaximumRange());
            json.put("icon", SENSOR_ICON);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        registerMobileAPISensor(context, json, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_TEMPERATURE.getDeviceClass(),
                SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME,
                "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(),
                SENSOR_ID, SENSOR_UOM);
    }

    /**
     * True only when the sensor is in the main list and also in at least one of the MQTT or mobile
     * app lists.
     */
    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return false;
        }

        if (!isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) &&
                !isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS)) {
            return false;
        }

        return true;
    }

    @Override
    public void cleanup() {
        // After cleanup, the null sensor makes onSensorChanged return early, and a second call
        // does nothing.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // Stays -1 when the event carries no values, and processing then continues with -1.
        int value = -1;

        if (values.length > 0) {
            // The cast truncates toward zero: 23.7 becomes 23 and -2.9 becomes -2.
            value = (int) values[0];
        } else {
            Log.e(TAG, "onSensorChanged: don't have any value");
        }

        if (mSensor == null) {
            Log.e(TAG, "sendSensorData: null ambient temp sensor");
            return;
        }

        // Both checks must pass before sending: the value has changed and 10 seconds have gone by.
        // For example, 23 after a sent 23 is dropped even a minute later.
        if (mLastValue == value) {
            Log.e(TAG, "sendSensorData: last sended data = new value");
            return;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - mLastTime < 10000) {
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }

        try {
            JSONObject attrs = new JSONObject();
            attrs.put("state", value);
            attrs.put("sensor_name", mSensor.getName());
            attrs.put("vendor", mSensor.getVendor());
            attrs.put("version", mSensor.getVersion());
            attrs.put("power", mSensor.getPower() + " mA");
            attrs.put("resolution", mSensor.getResolution());
            attrs.put("max_range", mSensor.getMaximumRange());

            attrs.put("icon", SENSOR_ICON);

            // The state is the integer as text, such as "23", while the attribute object holds it
            // as a number.
            updateSensor(attrs, SENSOR_ICON, String.valueOf(value));
            // Time and value are recorded only after the update call, so a JSON failure leaves
            // both unchanged.
            mLastTime = currentTime;
            mLastValue = value;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
