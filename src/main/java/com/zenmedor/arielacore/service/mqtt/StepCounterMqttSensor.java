/*
 * Publishes a daily step count, derived from the device's step counter, to MQTT as a discoverable
 * sensor. canCreate checks the stored list of enabled sensors. The constructor restores the stored
 * daily baseline, and only when the sensor exists does it publish a discovery config and register
 * for step counter events. sendSensorData allows at most one publish a minute and drops repeated
 * values. Once 24 hours have passed since the last reset it moves the baseline to the current
 * counter, persists it in shared settings, and publishes the counter minus the baseline. cleanup
 * unregisters the listener.
 */
package com.zenmedor.arielacore.service.mqtt;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepCounterMqttSensor extends AbstractMqttSensor implements SensorEventListener
{
    private static final String TAG = Utils.makeTAG(StepCounterMqttSensor.class);
    /**
     * Manual YAML entry for the mode where attributes are read from the state message;
     * getSensorConfiguration replaces the placeholders.
     */
    private static final String STEP_COUNTER_SENSOR_INSTRUCTION_NO_ATTRIBUTE = "" +
            "  - platform: mqtt\n" +
            "    name: \"STEP COUNTER SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: 'steps'\n" +
            "    value_template: \"{{ value_json.steps }}\"\n" +
            "    json_attributes_replace:\n" +
            "      - sensor_name\n" +
            "      - vendor\n" +
            "      - version\n" +
            "      - power\n" +
            "      - resolution\n" +
            "      - max_range";

    /**
     * Variant for the attributes-topic setting, where state and attributes share the
     * .../attributes topic.
     */
    private static final String STEP_COUNTER_SENSOR_INSTRUCTION_ATTRIBUTE = "" +
            "  - platform: mqtt\n" +
            "    name: \"STEP COUNTER SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: 'steps'\n" +
            "    value_template: \"{{ value_json.steps }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";

    public static String getSensorConfiguration(Context context)
    {
        String discoveryTopic = Utils.getSharedStringValue(context, "setting_mqtt_discovery", "homeassistant");
        if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
        {
            // Example: tracking name Phone with the default prefix gives
            // homeassistant/sensor/android_phone_steps/attributes here, or .../state in the other
            // branch.
            return (STEP_COUNTER_SENSOR_INSTRUCTION_ATTRIBUTE.replace("_replace_id_", "android_" +  Utils.getTrackingName(context).toLowerCase() + "_steps")
                    .replace("_replace_discover_", discoveryTopic));
        }
        else
        {
            return (STEP_COUNTER_SENSOR_INSTRUCTION_NO_ATTRIBUTE.replace("_replace_id_", "android_" + Utils.getTrackingName(context).toLowerCase() + "_steps")
                    .replace("_replace_discover_", discoveryTopic));
        }
    }

    public static boolean canCreate(Context c)
    {
        String enabledSenosrs = Utils.getSharedStringValue(c, "setting_mqtt_sensors", "");
        Log.d(TAG, "canCreate: sensors = " + enabledSenosrs);

        // Empty text, which also covers an absent key, means nothing is enabled.
        if(TextUtils.isEmpty(enabledSenosrs))
        {
            Log.e(TAG, "canCreate: no sensors enabled. Do not allow StepCounterMqttSensor addon");
            return false;
        }

        // identifier of the step counter entry in the enabled sensors list
        String neededSensor = String.valueOf(3);

        try
        {
            // getString yields text for numeric entries too, so 3 and "3" both match; malformed
            // JSON is logged and yields false.
            JSONArray array = new JSONArray(enabledSenosrs);
            int cnt = array.length();

            for(int i = 0; i < cnt; i++)
            {
                if(neededSensor.equals(array.getString(i)))
                {
                    Log.d(TAG, "canCreate: MQTT step counter is enabled");
                    return true;
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "canCreate: exception = " + e.toString());
        }

        return false;
    }

    private final SensorManager mSensorManager;
    /**
     * Null when the device lacks a step counter; then nothing is announced or published.
     */
    private Sensor mStepCounter;

    /**
     * Last published counter value and its time; the starting values -1 and 0 let the first
     * reading pass both checks.
     */
    private int mLastValue = -1;
    private long mLastTime = 0;

    /**
     * Counter value at the start of the current day window; -1 means there is no baseline yet, and
     * the next publish then takes the current counter as the baseline.
     */
    private int mResetValue = 0;

    public StepCounterMqttSensor(MQTTAddon parent)
    {
        super(parent);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if(mSensorManager != null)
        {
            mStepCounter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        }
        else
        {
            Log.e(TAG, "StepCounterMqttSensor: null sensors manager");
        }

        // Restores the baseline across restarts; the stored text must parse as an int, otherwise
        // Integer.valueOf throws NumberFormatException.
        String lastResetValue = Utils.getSharedStringValue(mContext, "SETTING_STEP_COUNTER_RESET_VALUE", "-1");
        mResetValue = Integer.valueOf(lastResetValue);

        if(mStepCounter != null)
        {
            String name = Utils.getTrackingName(mContext);
            String sensorIdentifier = "android_" + name.toLowerCase() + "_steps";
            String discoveryTopic = mDiscoveryTopic + "/sensor/" + sensorIdentifier + "/config";
            String stateTopic = mDiscoveryTopic + "/sensor/" + sensorIdentifier + "/";
            String temp;

            // With the attributes-topic mode on, state and attributes share .../attributes;
            // otherwise state goes to .../state.
            if (!mHaveJSONAttributesTopic)
            {
                temp = stateTopic + "state";
            }
            else
            {
                temp = stateTopic + "attributes";
            }

            stateTopic = temp;

            JSONObject sensorJson = new JSONObject();
            try
            {
                sensorJson.put("name", Utils.getTrackingName(mContext) + " Step Counter Sensor");
                sensorJson.put("state_topic", stateTopic);
                sensorJson.put("unit_of_measurement", "steps");
                sensorJson.put("value_template", "{{ value_json.steps }}");

                // These attribute names match the keys that sendSensorData writes into each
                // payload.
                if (!mHaveJSONAttributesTopic)
                {
                    JSONArray replacement = new JSONArray();
                    replacement.put("sensor_name")
                            .put("vendor")
                            .put("version")
                            .put("power")
                            .put("resolution")
                            .put("icon")
                            .put("max_range");

                    sensorJson.put(mJSONAttributes, replacement);
                }
                else
                {
                    sensorJson.put(mJSONAttributes, stateTopic);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            publishData(discoveryTopic, sensorJson);

            // Registered after the config is published, so the entity exists before the first
            // count arrives.
            mSensorManager.registerListener(this, mStepCounter, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void cleanup()
    {
        if(mSensorManager != null)
        {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        String eventStr = event != null ? event.toString() : "";
        Log.d(TAG, "onSensorChanged: " + eventStr);

        int value = -1;

        // values[0] holds the cumulative count that Android keeps since the last reboot, as a
        // float; it is truncated to int. An empty array yields -1.
        if(event.values.length > 0)
        {
            value = (int) event.values[0];
        }

        sendSensorData(value);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        Log.d(TAG, "onAccuracyChanged: accuracy = " + accuracy);
    }

    private void sendSensorData(int value)
    {
        Log.e(TAG, "sendSensorData: value = " + value);
        if(mStepCounter == null)
        {
            Log.e(TAG, "sendSensorData: null mStepCounter sensor");
            return;
        }

        long curTime = System.currentTimeMillis();

        // A 60 s rate limit, checked before the repeat check; readings inside the window are
        // dropped, not queued.
        if(curTime - mLastTime < 60000L)
        {
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }

        if(mLastValue == value)
        {
            Log.e(TAG, "sendSensorData: last sended data = new value");
            return;
        }

        // get day to reset data every day
        String resetTime = Utils.getSharedStringValue(mContext, "SETTING_STEP_COUNTER_RESET_TIME", "");

        // The baseline moves only when a reset time is stored, a baseline exists and 24 hours
        // (86400000 ms) have passed since that time. A missing time or a -1 baseline takes the
        // current value directly. An unparsable stored time is logged and the baseline is kept.
        if(!TextUtils.isEmpty(resetTime) && mResetValue != -1)
        {
            try
            {
                long resetLong = Long.valueOf(resetTime);
                if ((System.currentTimeMillis() - resetLong) >= 86400000L)
                {
                    mResetValue = value;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "exception e = " + e.toString());
            }
        }
        else
        {
            mResetValue = value;
        }

        // Equality marks a fresh baseline, so the reset time and value are persisted. This also
        // happens whenever the counter equals the stored baseline, which moves the stored reset
        // time forward.
        if(mResetValue == value)
        {
            String newTime = String.valueOf(System.currentTimeMillis());
            Utils.setSharedValue(mContext, "SETTING_STEP_COUNTER_RESET_TIME", newTime);
            Utils.setSharedValue(mContext, "SETTING_STEP_COUNTER_RESET_VALUE", String.valueOf(mResetValue));
        }

        String name = Utils.getTrackingName(mContext);
        String sensorIdentifier = "android_" + name.toLowerCase() + "_steps";
        String stateTopic = mDiscoveryTopic + "/sensor/" + sensorIdentifier;
        String temp;

        if (!mHaveJSONAttributesTopic)
        {
            temp = stateTopic+"/state";
        }
        else
        {
            temp = stateTopic+"/attributes";
        }

        stateTopic = temp;

        try
        {
            JSONObject properties = new JSONObject();
            // The daily count is the counter minus the baseline, clamped at 0. Example: baseline
            // 12000 and counter 12500 give 500; a counter below the baseline, as after the counter
            // restarts, gives 0.
            properties.put("steps", (value - mResetValue) < 0 ? 0 : value - mResetValue);

            properties.put("sensor_name", mStepCounter.getName());
            properties.put("vendor", mStepCounter.getVendor());
            properties.put("version", mStepCounter.getVersion());
            properties.put("power", mStepCounter.getPower() + " mA");
            properties.put("resolution", mStepCounter.getResolution());
            properties.put("max_range", mStepCounter.getMaximumRange());
            properties.put("icon", "mdi:run-fast");

            publishData(stateTopic, properties);
            // Recorded only when the payload was built without a JSONException, so after a failure
            // the next reading retries.
            mLastValue = value;
            mLastTime = curTime;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
