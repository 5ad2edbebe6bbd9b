/*
 * Turns in-process motion broadcasts into an on/off entity that switches itself off after 5
 * seconds without motion. The constructor optionally registers MQTT attribute keys, registers a
 * receiver for MOTION_DETECTED_ACTION with LocalBroadcastManager, and creates a main-looper
 * Handler for the reset. Each broadcast sends "on" and reschedules the single pending reset
 * message, so continued motion keeps the entity on. cleanup cancels the pending reset and
 * unregisters the receiver. The last published state is left as it is.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotionDetectorSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(MotionDetectorSensor.class);

    private static final int SENSOR_CLASS = 28;
    private static final String SENSOR_NAME = " Motion Detection Sensor";
    private static final String SENSOR_ID = "_motion";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:run-fast";

    /**
     * Action that other components must broadcast through LocalBroadcastManager in the same
     * process; system-wide broadcasts of it are not received here.
     */
    public static final String MOTION_DETECTED_ACTION = "com.zenmedor.ariela.motion.detected";

    private final MotionDetectorReceiver mReceiver;
    private static final int MSG_RESET_SENSOR = 1;
    /**
     * A main-looper handler whose only known message, MSG_RESET_SENSOR, sends the "off" state.
     */
    private Handler mResetHandler;

    public MotionDetectorSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, null, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray attributes = new JSONArray();
            attributes.put("icon").put("state");
            registerMQTTSensor(attributes);
        }

        mReceiver = new MotionDetectorReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MOTION_DETECTED_ACTION);
        // The receiver is registered for the whole life of the object and is released only in
        // cleanup.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, intentFilter);
        mResetHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_RESET_SENSOR) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("state", "off");
                        json.put("icon", SENSOR_ICON);
                        // Runs 5 s after the most recent motion broadcast and publishes "off" in
                        // the same payload shape as the "on" update.
                        updateSensor(json, SENSOR_ICON, "off");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "unhandled message = " + msg.what);
                }
            }
        };
    }

    public static void registerMobileApi(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The sensor is announced to the mobile-app channel as off until the first motion
            // broadcast.
            jsonObject.put("state", "off");
            jsonObject.put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        registerMobileAPISensor(context, jsonObject, null, SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS))
            return false;
        // Enabled only when the main setting allows this class together with the MQTT or the
        // mobile-app setting.
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) || isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        if (mResetHandler != null) {
            // Cancelled before unregistering so no "off" update fires after cleanup; an entity
            // that was on stays on.
            mResetHandler.removeMessages(MSG_RESET_SENSOR);
        }
        if (mReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    /**
     * An inner class, so it reaches the outer updateSensor and reset handler directly.
     */
    private class MotionDetectorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }
            String action = intent.getAction();
            if (Utils.DEBUG) Log.d(TAG, "onReceive intent = " + action);
            // Other actions are ignored; the filter admits only this one, but the check keeps the
            // handling explicit.
            if (MotionDetectorSensor.MOTION_DETECTED_ACTION.equals(action)) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("state", "on");
                    json.put("icon", SENSOR_ICON);
                    updateSensor(json, SENSOR_ICON, "on");
                    // switch the sensor back to "off" after a delay from the last motion
                    mResetHandler.removeMessages(MSG_RESET_SENSOR);
                    Message resetMessage = mResetHandler.obtainMessage(MSG_RESET_SENSOR);
                    // Motion at 0 s and again at 3 s cancels the first reset, so "off" is sent at
                    // 8 s.
                    mResetHandler.sendMessageDelayed(resetMessage, 5 * 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
