/*
 * Reports the steps taken since a daily baseline, read from the platform's cumulative step
 * counter. The constructor registers the listener, loads the stored baseline from shared settings
 * ("-1" when none is stored) and registers the MQTT attributes when that setting is on.
 * onSensorChanged applies a repeat filter and a 10-second throttle. It then resets the baseline on
 * a new day or when none is stored, writes the date and baseline back to shared settings, and
 * publishes the count minus the baseline, clamped at 0. mResetValue and the two stored settings
 * hold the baseline between calls and restarts.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepCounterSensor extends AbstractSensor implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(StepCounterSensor.class);

    private Sensor mStepCounterSensor;
    private SensorManager mSensorManager;

    private static final String SENSOR_NAME = " Step Counter Sensor";
    private static final String SENSOR_ICON = "mdi:run-fast";
    private static final String SENSOR_UOM = "steps";
    private static final String SENSOR_ID = "_steps";
    private static final int SENSOR_CLASS = 3;

    /**
     * Both start at 0, so the first reading passes the throttle unless the raw count is 0.
     */
    private long mLastTime;
    private int mLastValue;

    /**
     * The raw count that counts as zero steps; -1 means no baseline yet.
     */
    private int mResetValue = 0;

    public StepCounterSensor(SensorsAddon controller) {
        super(controller, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE,
                Utils.getTrackingName(controller.getContext()).toLowerCase() + SENSOR_NAME,
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR,
                SENSOR_ID,
                SENSOR_UOM,
                SENSOR_CLASS);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (mStepCounterSensor != null) {
                if (Utils.DEBUG) Log.d(TAG, "onCreate: have sensor = " + Sensor.TYPE_STEP_COUNTER);
                // Register the listener for step counter changes
                mSensorManager.registerListener(this,
                        mStepCounterSensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.e(TAG, "onCreate: no sensor with Id = " + Sensor.TYPE_STEP_COUNTER);
            }
        } else {
            Log.e(TAG, "onCreate: null sensors manager");
        }

        // Integer.valueOf throws NumberFormatException if the stored text is not an integer; the
        // default "-1" forces a reset on the first reading.
        mResetValue = Integer.valueOf(Utils.getSharedStringValue(mContext, "SETTING_STEP_COUNTER_RESET_VALUE", "-1"));

        // setup the sensor on MQTT
        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray array = new JSONArray();
            array.put("sensor_name").put("vendor").put("version").put("power")
                    .put("resolution").put("icon").put("max_range");
            registerMQTTSensor(array);
        }
    }

    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return false;
        }
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) ||
                isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    /**
     * Registers with state 0 and the hardware details, and returns without registering when the
     * sensor is absent.
     */
    public static void registerMobileApi(Context context) {
        JSONObject jsonObject = new JSONObject();

        Sensor sensor = Utils.getSensor(context, Sensor.TYPE_STEP_COUNTER);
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
                SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE.getDeviceClass(),
                SENSOR_ICON,
                Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME,
                "",
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(),
                SENSOR_ID,
                SENSOR_UOM);
    }

    @Override
    public void cleanup() {
        // Nulling the sensor makes any callback that is still pending return early.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mStepCounterSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int value;
        if (event.values.length > 0) {
            // The cumulative count, truncated to an int.
            value = (int) (event.values[0]);
        } else {
            Log.e(TAG, "onSensorChanged: don't have any value");
            value = -1;
        }

        if (mStepCounterSensor == null) {
            Log.e(TAG, "sendSensorData: null sensor");
            return;
        }

        if (mLastValue == value) {
            Log.e(TAG, "sendSensorData: last sended data = new value");
            return;
        }

        long currentTime = System.currentTimeMillis();
        // A dropped reading is not stored, so the first differing reading after 10 s carries all
        // the steps taken since.
        if (currentTime - mLastTime < 10 * 1000) { // update sensor info every 10 seconds
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }

        // check date, if day changes, step counter needs to be reseted
        String lastDay = Utils.getSharedStringValue(mContext, "SETTING_STEP_COUNTER_RESET_TIME", "");
        // The year, month and day, e.g. "20240214", so the key changes once a day.
        String currentDay = DateFormat.format("yyyyMMdd", new Date()).toString();
        // For example, with yesterday's baseline 4000 and today's first sent reading 5200, the
        // baseline becomes 5200 and 0 is published. Steps taken after the day changes but before
        // that reading are not counted.
        if (!currentDay.equals(lastDay) || mResetValue == -1) {
            // need reset
            mResetValue = value;
        }

        // A count below the baseline means the device count restarted, so counting starts from 0.
        if (value < mResetValue) {
            mResetValue = 0;
            // Only the baseline is saved here, not the date, unless the count itself is 0. For
            // example, with a baseline of 5200 and a new count of 120, the baseline becomes 0 and
            // 120 is published.
            Utils.setSharedValue(mContext, "SETTING_STEP_COUNTER_RESET_VALUE", String.valueOf(mResetValue));
        }

        // The date and baseline are saved when a reset has just happened, or when the count
        // still equals the baseline.
        if (mResetValue == value) {
            // After a reset, this writes both keys. On later readings in the same day the count is
            // above the baseline, so nothing is written.
            Utils.setSharedValue(mContext, "SETTING_STEP_COUNTER_RESET_TIME", currentDay);
            Utils.setSharedValue(mContext, "SETTING_STEP_COUNTER_RESET_VALUE", String.valueOf(mResetValue));
        }

        try {
            if (mStepCounterSensor != null) {
                JSONObject jsonObject = new JSONObject();

                // The result is kept at 0 or more.
                jsonObject.put("state", value - mResetValue < 0 ? 0 : value - mResetValue);
                jsonObject.put("sensor_name", mStepCounterSensor.getName());
                jsonObject.put("vendor", mStepCounterSensor.getVendor());
                jsonObject.put("version", mStepCounterSensor.getVersion());
                jsonObject.put("power", mStepCounterSensor.getPower() + " mA");
                jsonObject.put("resolution", mStepCounterSensor.getResolution());
                jsonObject.put("max_range", mStepCounterSensor.getMaximumRange());
                jsonObject.put("icon", SENSOR_ICON);

                // The same clamped difference, passed as a string.
                updateSensor(jsonObject,
                        SENSOR_ICON,
                        String.valueOf(value - mResetValue >= 0 ? value - mResetValue : 0));

                // save the current time was data was sent
                mLastTime = currentTime;
                // The raw count is stored, not the published difference, so the repeat filter
                // compares raw counts.
                mLastValue = value;
            }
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
