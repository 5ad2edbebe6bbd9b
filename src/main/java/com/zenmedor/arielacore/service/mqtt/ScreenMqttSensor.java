package com.zenmedor.arielacore.service.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MQTT sensor that publishes the device screen state (on/off) and supports
 * the Home Assistant switch command to turn the screen on or off.
 */
public class ScreenMqttSensor extends AbstractMqttSensor {

    private static final String TAG = Utils.makeTAG(ScreenMqttSensor.class);

    private static final String SCREEN_SENSOR_INSTRUCTION = "  - platform: mqtt\n" +
            "    name: \"SCREEN SWITCH NAME\"\n" +
            "    state_topic: \"_replace_discover_/switch/_replace_id_/state\"\n" +
            "    command_topic: \"_replace_discover_/switch/_replace_id_/set\"\n" +
            "    value_template: \"{{ value_json.state }}\"\n";
    private PowerManager.WakeLock mWakeLock;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: action = " + intent.getAction());
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                sendCurrentState(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                sendCurrentState(true);
            }
        }
    };
    private final String mDevId;
    private final String mSetTopic;

    /**
     * Creates the screen sensor, registers screen state receivers and
     * publishes discovery configuration.
     *
     * @param addon the MQTT addon instance used to send messages
     */
    public ScreenMqttSensor(MQTTAddon addon) {
        super(addon);
        // The id is lowercased and must match the one built in getSensorConfiguration so both
        // setup paths use the same topics.
        mDevId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + "_screen";
        mSetTopic = mDiscoveryTopic + "/switch/" + mDevId + "/set";
        String configTopic = mDiscoveryTopic + "/switch/" + mDevId + "/config";
        // This path must stay identical to the one built in sendCurrentState, or Home Assistant
        // would read a topic that is never published.
        String stateTopic = mDiscoveryTopic + "/switch/" + mDevId + "/";
        if (!mHaveJSONAttributesTopic) {
            stateTopic += "state";
        } else {
            stateTopic += "attributes";
        }
        JSONObject object = new JSONObject();
        try {
            object.put("name", Utils.getTrackingName(mContext) + " Screen Sensor");
            object.put("state_topic", stateTopic);
            // Reads the "state" key that sendCurrentState writes, with the value "ON" or "OFF".
            object.put("value_template", "{{ value_json[\"state\"] }}");
            object.put("command_topic", mSetTopic);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        publishData(configTopic, object);

        // The broadcasts only report changes, so the current state is published once before
        // listening.
        sendCurrentState(getScreenIsOn());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mContext.registerReceiver(mReceiver, filter);
    }


    /**
     * Returns the example YAML sensor configuration for Home Assistant manual setup.
     *
     * @param context a context used to read discovery preferences and tracking name
     * @return the YAML configuration snippet
     */
    public static String getSensorConfiguration(Context context) {
        String id = "android_" + Utils.getTrackingName(context).toLowerCase() + "_screen";
        String discover = Utils.getSharedStringValue(context, "setting_mqtt_discovery", "homeassistant");
        // Fills in the id and the discovery prefix, which defaults to "homeassistant" when the
        // preference is unset.
        return SCREEN_SENSOR_INSTRUCTION.replace("_replace_id_", id).replace("_replace_discover_", discover);
    }

    /**
     * Unregisters screen state receiver and releases any held wake lock.
     */
    @Override
    public void cleanup() {
        if (mReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when cleanup runs twice.
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            // Clearing the field lets a repeated cleanup or a later command skip the release.
            mWakeLock = null;
        }
    }

    /**
     * Handles screen on/off messages from MQTT.
     * <p>
     * If the payload is "OFF", lock is requested. Otherwise a wake lock is acquired.
     *
     * @param topic the topic of the incoming message
     * @param message the message content
     */
    @Override
    public void onMessageArrived(String topic, String message) {
        // Messages for other topics can reach every sensor, so anything but this sensor's set
        // topic is ignored.
        if (!mSetTopic.equals(topic)) return;
        Log.d(TAG, "onMessageArrived: message = " + message);
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Drop any earlier wake lock first, so repeated commands never stack locks and at most one
        // is held at a time.
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        // Only the exact payload "OFF" goes to lock(). Any other payload, including "off" or an
        // empty string, wakes the screen.
        if ("OFF".equals(message)) {
            lock();
        } else {
            // wake up the screen for up to 10 minutes
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            // The timeout of 10 * 60 * 1000 = 600000 ms makes the lock release itself even if no
            // later command or cleanup arrives.
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
    }

    private void lock() {
        // turning the screen off is not implemented
    }

    private void sendCurrentState(boolean screen) {
        Log.d(TAG, "sendCurrentState: state = " + screen);
        // Mirrors the discovery state_topic from the constructor, using the same flag to choose
        // "state" or "attributes".
        String stateTopic = mDiscoveryTopic + "/switch/" + mDevId + "/";
        if (!mHaveJSONAttributesTopic) {
            stateTopic += "state";
        } else {
            stateTopic += "attributes";
        }
        try {
            JSONObject object = new JSONObject();
            object.put("state", screen ? "ON" : "OFF");
            publishData(stateTopic, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean getScreenIsOn() {
        // Display.getState exists from API 20. Older releases fall back to
        // PowerManager.isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                // Any display in a state other than STATE_OFF, such as a doze state, counts as the
                // screen being on.
                if (display.getState() != Display.STATE_OFF) {
                    return true;
                }
            }
            return false;
        } else {
            // noinspection deprecation
            return ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        }
    }
}
