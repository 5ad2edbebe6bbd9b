/*
 * Reports the phone's accelerometer as an up/down sensor with the raw axes as attributes. The
 * constructor registers this object as a SensorEventListener and, when MQTT is enabled for it,
 * announces it through registerMQTTSensor. Each reading then goes through onSensorChanged to
 * updateSensor, at most once every 10 seconds. The static registerMobileApi and isSensorEnabled
 * are called without an instance, and cleanup must be called to stop the listener.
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

public class AccelerometerSensor extends AbstractSensor implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(AccelerometerSensor.class);

    /**
     * Id looked up in the enabled-sensor settings arrays.
     */
    private static final int SENSOR_CLASS = 25;

    /**
     * The leading space separates it from the tracking name, as in "phone Accelerometer Sensor".
     */
    private static final String SENSOR_NAME = " Accelerometer Sensor";
    private static final String SENSOR_ICON = "mdi:axis-arrow";
    private static final String SENSOR_ID = "_accelerometer";
    private static final String SENSOR_UOM = "";

    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;

    /**
     * Time of the last sent update in milliseconds; because it starts at 0, the first reading
     * always passes the 10-second check.
     */
    private long mLastTime;

    public AccelerometerSensor(SensorsAddon sensorsAddon) {
        // Registered with no device class, as the state is text (up/down), and the plain sensor
        // type; registerMobileApi does the same, so the two must change together.
        super(sensorsAddon, null, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase()
                        + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID,
                SENSOR_UOM, SENSOR_CLASS);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null) {
            mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Have accelerometer sensor register listener on it.
            if (mAccelerometerSensor != null) {
                if (Utils.DEBUG) Log.d(TAG, "onCreate: have sensor = " + Sensor.TYPE_ACCELEROMETER);
                // SENSOR_DELAY_UI delivers events often; the throttle in onSensorChanged limits
                // how many are sent.
                mSensorManager.registerListener(this, mAccelerometerSensor,
                        SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.e(TAG, "onCreate: no sensor with Id = " + Sensor.TYPE_ACCELEROMETER);
            }
        } else {
            Log.e(TAG, "onCreate: null sensors manager");
        }

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray json = new JSONArray();
            // Attribute names announced in discovery; apart from state, they match the keys
            // onSensorChanged puts in its object.
            json.put("sensor_name")
                    .put("vendor")
                    .put("version")
                    .put("power")
                    .put("resolution")
                    .put("icon")
                    .put("max_range")
                    .put("x")
                    .put("y")
                    .put("z");
            registerMQTTSensor(json);
        }
    }

    /**
     * Registers the sensor with the mobile app API, using the default accelerometer's details, an
     * initial state of "up" and zero axes. It returns without registering when the device has no
     * accelerometer.
     */
    public static void registerMobileApi(Context context) {
        JSONObject json = new JSONObject();
        final Sensor s = Utils.getSensor(context, Sensor.TYPE_ACCELEROMETER);
        if (s == null) {
            Log.e(TAG, "registerMobileApi: failed to retrieve sensor");
            return;
        }
        try {
            json.put("state", "up");
            json.put("sensor_name", s.getName());
            json.put("vendor", s.getVendor());
            json.put("version", s.getVersion());
            json.put("power", s.getPower() + " mA");
            json.put("resolution", s.getResolution());
            json.put("max_range", s.getMaximumRange());
            json.put("icon", SENSOR_ICON);

            json.put("x", 0);
            json.put("y", 0);
            json.put("z", 0);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        registerMobileAPISensor(context, json, null,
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
        // Nulling the fields makes a second cleanup call do nothing and makes later events stop at
        // the null-sensor check.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mAccelerometerSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;

        // Only events with exactly three values (x, y, z) are handled.
        if (values.length != 3) {
            Log.e(TAG, "onSensorChanged: don't have any value");
            return;
        }

        if (mAccelerometerSensor == null) {
            Log.e(TAG, "sendSensorData: null sensor");
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Throttles to one update per 10 seconds; for example, an event 4000 ms after the last
        // send is dropped.
        if (currentTime - mLastTime < 10000) {
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }

        try {
            JSONObject attrs = new JSONObject();
            // A z value at or above zero counts as face up: 9.8 gives "up" and -9.8 gives "down".
            String state = values[2] >= 0F ? "up" : "down";
            attrs.put("state", state);
            attrs.put("sensor_name", mAccelerometerSensor.getName());
            attrs.put("vendor", mAccelerometerSensor.getVendor());
            attrs.put("version", mAccelerometerSensor.getVersion());
            attrs.put("power", mAccelerometerSensor.getPower() + " mA");
            attrs.put("resolution", mAccelerometerSensor.getResolution());
            attrs.put("max_range", mAccelerometerSensor.getMaximumRange());
            attrs.put("icon", SENSOR_ICON);
            attrs.put("x", values[0]);
            attrs.put("y", values[1]);
            attrs.put("z", values[2]);

            updateSensor(attrs, SENSOR_ICON, state);
            // The time is stamped only after the update call returns, so a JSON failure lets the
            // very next event try again.
            mLastTime = currentTime;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
