/*
 * Reads the device's barometric pressure sensor and publishes its readings to MQTT as a
 * discoverable sensor in hPa. canCreate checks the stored list of enabled sensors. The constructor
 * looks up the default pressure sensor, registers this object as its listener and, only when a
 * sensor exists, publishes a discovery config. Each onSensorChanged truncates the reading and
 * hands it to sendSensorData, which drops repeated values and anything within 10 seconds of the
 * last publish. cleanup unregisters the listener.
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

public class PressureMqttSensor extends AbstractMqttSensor implements SensorEventListener
{
    private static final String TAG = Utils.makeTAG(PressureMqttSensor.class);

    /**
     * Manual YAML entry for the mode where attributes are listed and read from the state message;
     * getSensorConfiguration replaces the placeholders.
     */
    private static final String PRESSURE_SENSOR_INSTRUCTION_NO_ATTRIBUTE = "" +
            "  - platform: mqtt\n" +
            "    name: \"PRESSURE SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    unit_of_measurement: 'hPa'\n" +
            "    value_template: \"{{ value_json.value }}\"\n" +
            "    json_attributes:\n" +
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
    private static final String PRESSURE_SENSOR_INSTRUCTION_ATTRIBUTE = "" +
            "  - platform: mqtt\n" +
            "    name: \"PRESSURE SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    unit_of_measurement: 'hPa'\n" +
            "    value_template: \"{{ value_json.value }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";

    public static String getSensorConfiguration(Context context)
    {
        String discoveryTopic = Utils.getSharedStringValue(context, "setting_mqtt_discovery", "homeassistant");

        // Example: tracking name Phone with the default prefix gives
        // homeassistant/sensor/android_phone_pressure/attributes here, or .../state in the other
        // branch.
        if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
        {
            return (PRESSURE_SENSOR_INSTRUCTION_ATTRIBUTE.replace("_replace_id_", "android_" +  Utils.getTrackingName(context).toLowerCase() + "_pressure")
                    .replace("_replace_discover_", discoveryTopic));
        }
        else
        {
            return (PRESSURE_SENSOR_INSTRUCTION_NO_ATTRIBUTE.replace("_replace_id_", "android_" + Utils.getTrackingName(context).toLowerCase() + "_pressure")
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
            Log.e(TAG, "canCreate: no sensors enabled. Do not allow sensor addon");
            return false;
        }

        // identifier of the pressure entry in the enabled sensors list
        String neededSensor = String.valueOf(8);

        try
        {
            // Entries are compared as text after getString, so 8 and "8" both match; unparsable
            // JSON is logged and yields false.
            JSONArray array = new JSONArray(enabledSenosrs);
            int cnt = array.length();

            for(int i = 0; i < cnt; i++)
            {
                if(neededSensor.equals(array.getString(i)))
                {
                    Log.d(TAG, "canCreate: sensor is enabled");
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

    /**
     * May be null when the service is unavailable; cleanup checks it before unregistering.
     */
    private final SensorManager mSensorManager;
    /**
     * Null when the device has no pressure sensor; sendSensorData then never publishes.
     */
    private Sensor mSensor;

    /**
     * Last published reading and its wall-clock time. Both start at 0 and change only after a
     * payload is built, so the first non-zero reading is sent at once.
     */
    private int mLastValue;
    private long mLastTime;

    public PressureMqttSensor(MQTTAddon parent)
    {
        super(parent);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        if(mSensorManager != null)
        {
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

            if(mSensor != null)
            {
                Log.d(TAG, "PressureMqttSensor: have ambient temperature sensor");
                // The listener is registered before the discovery config is published, so a
                // reading may be published first; SENSOR_DELAY_UI sets the suggested event rate.
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
            }
            else
            {
                Log.e(TAG, "PressureMqttSensor: no ambient temperature sensor");
            }
        }
        else
        {
            Log.e(TAG, "PressureMqttSensor: null sensors manager");
        }

        // Without a sensor no config is published, so no entity is announced.
        if(mSensor != null)
        {
            String name = Utils.getTrackingName(mContext);
            String sensorIdentifier = "android_" + name.toLowerCase() + "_pressure";
            String discoveryTopic = mDiscoveryTopic + "/sensor/" + sensorIdentifier + "/config";
            String stateTopic = mDiscoveryTopic + "/sensor/" + sensorIdentifier+"/";
            String temp;

            if(!mHaveJSONAttributesTopic)
            {
                temp = stateTopic+"state";
            }
            else
            {
                temp = stateTopic+"attributes";
            }

            stateTopic = temp;

            JSONObject sensorJson = new JSONObject();
            try
            {
                sensorJson.put("name", Utils.getTrackingName(mContext) + " Pressure Sensor");
                sensorJson.put("state_topic", stateTopic);
                sensorJson.put("unit_of_measurement", "hPa");
                sensorJson.put("value_template", "{{ value_json.value }}");

                // Attribute names used when attributes are read from the state message; each one
                // is a key that sendSensorData writes into every payload.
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
        int value = -1;

        // values[0] holds the pressure in hPa as a float, and the cast truncates it, so 1013.7
        // becomes 1013. An empty array still sends -1.
        if(event.values.length > 0)
        {
            value = (int) event.values[0];
        }
        else
        {
            Log.e(TAG, "onSensorChanged: don't have any value");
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
        if(mSensor == null)
        {
            Log.e(TAG, "sendSensorData: null sensor");
            return;
        }

        // The repeat check comes before the time check, so a value equal to the last published one
        // is dropped at any time.
        if(mLastValue == value)
        {
            Log.e(TAG, "sendSensorData: last sended data = new value");
            return;
        }

        long curTime = System.currentTimeMillis();

        // Readings within 10 s of the last publish are dropped, not queued. Example: 1013 is sent
        // at 0 s, 1014 at 4 s is dropped, and 1014 at 12 s is sent.
        if(curTime - mLastTime < 10000L)
        {
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }

        String name = Utils.getTrackingName(mContext);
        String sensorIdentifier = "android_" + name.toLowerCase() + "_pressure";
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
            // Payload keys match value_json.value and the attribute names in the config; power is
            // sent as text with a mA suffix.
            JSONObject properties = new JSONObject();
            properties.put("value", value);

            properties.put("sensor_name", mSensor.getName());
            properties.put("vendor", mSensor.getVendor());
            properties.put("version", mSensor.getVersion());
            properties.put("power", mSensor.getPower() + " mA");
            properties.put("resolution", mSensor.getResolution());
            properties.put("max_range", mSensor.getMaximumRange());
            properties.put("icon", "mdi:thermometer");

            publishData(stateTopic, properties);
            // Recorded only when the payload was built without a JSONException, so after a failure
            // the next reading tries again.
            mLastTime = curTime;
            mLastValue = value;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
