/*
 * Publishes the latest recognized speech text, which arrives as an in-app broadcast. The
 * constructor registers the MQTT attributes when that setting is on, then registers an inner
 * receiver for SPEECH_RECOGNIZER_INTENT. Each matching broadcast takes the SPEECH_EXTRA_DATA
 * string and passes it to updateSensor as the state. registerMobileApi registers the entity with
 * no attributes, and cleanup unregisters the receiver.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizerSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(SpeechRecognizerSensor.class);

    private static final String SENSOR_NAME = " Speech Recognizer";
    private static final String SENSOR_ICON = "mdi:microphone";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ID = "_tts";
    private static final int SENSOR_CLASS = 27;

    /**
     * Public so that the sender can build a broadcast with the action and extra key that this
     * receiver expects.
     */
    public static final String SPEECH_RECOGNIZER_INTENT = "com.zenmedor.ariela.speech.detected";
    public static final String SPEECH_EXTRA_DATA = "speech.extra.data";
    private SpeechRecognizerStatusReceiver mReceiver;

    public SpeechRecognizerSensor(SensorsAddon controller) {
        super(controller, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_PRESSURE,
                Utils.getTrackingName(controller.getContext()).toLowerCase() + SENSOR_NAME,
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR,
                SENSOR_ID,
                SENSOR_UOM,
                SENSOR_CLASS);

        // setup the sensor on MQTT
        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray array = new JSONArray();
            array.put("state").put("icon");
            registerMQTTSensor(array);
        }

        // register receiver for recognized speech
        mReceiver = new SpeechRecognizerStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SPEECH_RECOGNIZER_INTENT);
        // The RECEIVER_NOT_EXPORTED flag exists only from API 33; with it, broadcasts from other
        // apps are not delivered here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, intentFilter);
        }
    }

    /**
     * Enabled only when the main setting enables class 27 and at least one of the MQTT or
     * mobile-app settings does too.
     */
    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return false;
        }
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) ||
                isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        if (mReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // for example on a second cleanup, so it is caught and logged.
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    public static void registerMobileApi(Context context) {
        // register entity with empty attributes
        JSONObject jsonObject = new JSONObject();

        // The attributes are left empty; the state arrives later through the receiver.
        registerMobileAPISensor(context, jsonObject,
                SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_PRESSURE.getDeviceClass(),
                SENSOR_ICON,
                Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME,
                "",
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(),
                SENSOR_ID,
                SENSOR_UOM);
    }

    private class SpeechRecognizerStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }

            String intentString = intent.getAction();
            if (Utils.DEBUG) {
                Log.d(TAG, "onReceive intent = " + intentString);
            }

            // Other actions are ignored, although this filter only ever delivers this one.
            if (SPEECH_RECOGNIZER_INTENT.equals(intentString)) {
                JSONObject jsonObject1 = new JSONObject();

                try {
                    // Gives null when the broadcast has no extra, and that null is used as the
                    // state.
                    String state_str = intent.getStringExtra(SPEECH_EXTRA_DATA);

                    jsonObject1.put("icon", SENSOR_ICON);
                    jsonObject1.put("state", state_str);

                    // now update sensor data
                    updateSensor(jsonObject1, SENSOR_ICON, state_str);

                } catch (JSONException e) {
                    Log.e(TAG, "onReceive: exception = " + e.toString());
                }
            }
        }
    }
}
