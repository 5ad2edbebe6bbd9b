/*
 * Publishes the device's next scheduled alarm clock time to an MQTT broker as a discoverable
 * sensor. canCreate decides from stored settings whether the sensor may be built. The constructor
 * then publishes a discovery config, sends the current alarm time at once and registers a
 * receiver, so each next-alarm-changed broadcast republishes the time. cleanup must be called to
 * unregister that receiver. getSensorConfiguration separately renders a YAML snippet for manual
 * setup, using the same topics that the constructor and sendNextAlarmTime publish to.
 */
package com.zenmedor.arielacore.service.mqtt;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NextAlarmMqttSensor extends AbstractMqttSensor
{
    private static final String TAG = Utils.makeTAG(NextAlarmMqttSensor.class);

    /**
     * YAML template for a manual sensor entry when attributes travel inside the state message;
     * getSensorConfiguration substitutes _replace_discover_ and _replace_id_.
     */
    private static final String ALARM_NEXT_SENSOR_INSTRUCTION_NO_TOPIC = "" +
            "  - platform: mqtt\n" +
            "    name: \"ALARM SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/state\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes:\n" +
            "      - icon\n";

    /**
     * Variant used when the attributes-topic setting is on: both the state and the attributes are
     * read from the same .../attributes topic.
     */
    private static final String ALARM_NEXT_SENSOR_INSTRUCTION_TOPIC = "" +
            "  - platform: mqtt\n" +
            "    name: \"ALARM SENSOR NAME\"\n" +
            "    state_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n" +
            "    json_attributes_topic: \"_replace_discover_/sensor/_replace_id_/attributes\"";

    /**
     * The pattern fixes seconds to 00, so a trigger at 07:30:45 is reported with the time
     * 07:30:00; Locale.US keeps the digits ASCII whatever the device language.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US);
    /**
     * Kept so cleanup can unregister the same instance that the constructor registered.
     */
    private NextAlarmStatusReceiver mAlarmReceiver;

    public static String getSensorConfiguration(Context context)
    {
        // Discovery prefix from shared settings, falling back to homeassistant when unset.
        String discoveryTopic = Utils.getSharedStringValue(context, "setting_mqtt_discovery", "homeassistant");

        // The template is chosen by the attributes-topic setting. Example: tracking name Phone
        // with the default prefix yields homeassistant/sensor/android_phone_nextalarm/attributes
        // here, or .../state in the other branch.
        if("json_attributes_topic".equals(Utils.getJSONAttributesTopic(context)))
        {
            return (ALARM_NEXT_SENSOR_INSTRUCTION_TOPIC.replace("_replace_id_", "android_" + Utils.getTrackingName(context).toLowerCase() + "_nextalarm")
                    .replace("_replace_discover_", discoveryTopic));
        }
        else
        {
            return (ALARM_NEXT_SENSOR_INSTRUCTION_NO_TOPIC.replace("_replace_id_", "android_" + Utils.getTrackingName(context).toLowerCase() + "_nextalarm")
                    .replace("_replace_discover_", discoveryTopic));
        }
    }

    public static boolean canCreate(Context c)
    {
        // sendNextAlarmTime only queries getNextAlarmClock on Lollipop and later, so older systems
        // never get this sensor.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Log.e(TAG, "canCreate: this addon not available on OS older then Lollipop");
            return false;
        }

        String enabledSenosrs = Utils.getSharedStringValue(c, "setting_mqtt_sensors", "");
        Log.d(TAG, "canCreate: sensors = " + enabledSenosrs);

        // An absent key also lands here, because the default is empty text.
        if(TextUtils.isEmpty(enabledSenosrs))
        {
            Log.e(TAG, "canCreate: no sensors enabled. Do not allow NextAlarmMATT addon");
            return false;
        }

        // identifier of the next alarm entry in the enabled sensors list
        String neededSensor = String.valueOf(17);

        try
        {
            // The setting is parsed as a JSON array, and getString turns numeric entries into
            // text, so both 17 and "17" match. Malformed JSON falls to the catch and yields false.
            JSONArray array = new JSONArray(enabledSenosrs);
            int cnt = array.length();

            for(int i = 0; i < cnt; i++)
            {
                if(neededSensor.equals(array.getString(i)))
                {
                    Log.d(TAG, "canCreate: NextAlarmMATT sensor is enabled");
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

    public NextAlarmMqttSensor(MQTTAddon parent)
    {
        super(parent);

        // Identifier and topics must match those built in getSensorConfiguration and
        // sendNextAlarmTime, since consumers find the state through them.
        String name = Utils.getTrackingName(mContext);
        String sensorIdentifier = "android_" + name.toLowerCase() + "_nextalarm";
        String discoveryTopic = mDiscoveryTopic + "/sensor/" + sensorIdentifier + "/config";
        String stateTopic = mDiscoveryTopic + "/sensor/" + sensorIdentifier + "/";
        String temp;

        // mHaveJSONAttributesTopic comes from the parent; when it is set, state and attributes
        // share .../attributes instead of .../state.
        if(!mHaveJSONAttributesTopic)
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
            sensorJson.put("name", Utils.getTrackingName(mContext) + " Next Alarm");
            sensorJson.put("state_topic", stateTopic);
            sensorJson.put("value_template", "{{ value_json.state }}");

            // Under the mJSONAttributes key the config carries either the list of attribute names
            // to pull from the state message or the topic to read them from.
            if(!mHaveJSONAttributesTopic)
            {
                JSONArray replacement = new JSONArray();
                replacement.put("icon");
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

        // The config is published before the first state, so the entity exists when its value
        // arrives; the receiver is registered only after the initial value is sent.
        publishData(discoveryTopic, sensorJson);

        sendNextAlarmTime();

        mAlarmReceiver = new NextAlarmStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);
        mContext.registerReceiver(mAlarmReceiver, intentFilter);
    }

    @Override
    public void cleanup()
    {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second cleanup call; that exception is logged rather than propagated.
        if(mAlarmReceiver != null)
        {
            try
            {
                mContext.unregisterReceiver(mAlarmReceiver);
            }
            catch (IllegalArgumentException e)
            {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    /**
     * An inner class, so it can call the enclosing sensor's sendNextAlarmTime; broadcasts with any
     * other action are ignored.
     */
    private class NextAlarmStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(intent == null)
            {
                Log.e(TAG, "onReceive: null intent");
                return;
            }

            Log.d(TAG, "onReceive intent = " + action);

            if (AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED.equals(action))
            {
               sendNextAlarmTime();
            }
        }
    }

    private void sendNextAlarmTime()
    {
        // Before Lollipop nothing is published, because getNextAlarmClock is needed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            AlarmManager.AlarmClockInfo time = alarmManager.getNextAlarmClock();

            String stateValue = "";
            // When no alarm is scheduled, the state stays an empty string, so the sensor is
            // cleared rather than keeping a stale time.
            if(time != null)
            {
                long nextAlarmTime = time.getTriggerTime();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(nextAlarmTime);
                stateValue = DATE_FORMAT.format(calendar.getTime());
            }

            String name = Utils.getTrackingName(mContext);
            String sensorIdentifier = "android_" + name.toLowerCase() + "_nextalarm";
            String stateTopic = mDiscoveryTopic + "/sensor/" + sensorIdentifier;
            String temp;

            if (!mHaveJSONAttributesTopic)
            {
                temp = stateTopic + "/state";
            }
            else
            {
                temp = stateTopic + "/attributes";
            }

            stateTopic = temp;

            // The payload {"state": ..., "icon": "mdi:alarm"} matches value_json.state in the
            // template and the icon attribute name in the config.
            JSONObject properties = new JSONObject();

            try
            {
                properties.put("state", stateValue);
                properties.put("icon", "mdi:alarm");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            publishData(stateTopic, properties);
        }
    }
}
