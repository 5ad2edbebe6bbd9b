/*
 * Publishes whether the screen is on as the text "true" or "false". The constructor registers the
 * MQTT attributes when that setting is on, sends the current state at once, and then registers a
 * receiver for the screen-on and screen-off broadcasts, each of which sends the new state through
 * sendCurrentState and updateSensor. registerMobileApi registers the entity with an initial "idle"
 * state, and cleanup unregisters the receiver.
 */
package com.zenmedor.arielacore.service.sensors;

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
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenStateSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(ScreenStateSensor.class);

    private static final String SENSOR_NAME = " Screen State Sensor";
    private static final String SENSOR_ICON = "mdi:cellphone-android";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ID = "_screen";
    private static final int SENSOR_CLASS = 10;

    /**
     * Created with the object, so the receiver is never null; actions other than screen on/off are
     * ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.DEBUG) Log.d(TAG, "onReceive: action = " + intent.getAction());
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                sendCurrentState(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                sendCurrentState(true);
            }
        }
    };

    public ScreenStateSensor(SensorsAddon controller) {
        super(controller, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_TIMESTAMP,
                Utils.getTrackingName(controller.getContext()).toLowerCase() + SENSOR_NAME,
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR,
                SENSOR_ID,
                SENSOR_UOM,
                SENSOR_CLASS);

        // setup the sensor on MQTT
        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            // register the sensor on MQTT
            JSONArray array = new JSONArray();
            // Only these two keys are sent in sendCurrentState.
            array.put("icon").put("state");
            registerMQTTSensor(array);
        }

        // send current state on register
        sendCurrentState(getScreenIsOn());

        // register receiver for ACTION_SCREEN_ON/ACTION_SCREEN_OFF
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    public static void registerMobileApi(Context context) {
        // register entity with its initial state
        JSONObject jsonObject = new JSONObject();
        try {
            // The entity shows "idle" until the first "true"/"false" update.
            jsonObject.put("state", "idle");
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

    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return false;
        }
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) ||
                isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        // The receiver is not nulled after unregistering, so a second cleanup makes
        // unregisterReceiver throw IllegalArgumentException, which is caught and logged.
        if (mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    /**
     * On API 20 and later, the result is true if any display reports a state other than STATE_OFF:
     * one display off and another on still gives true. Older versions fall back to
     * PowerManager.isScreenOn.
     */
    private boolean getScreenIsOn() {
        boolean screenOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Go through all of the displays, if any of them is not Display.STATE_OFF, then we have a screen on.
            DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
            screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }

            }
        } else {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }

    /**
     * The same string, "true" or "false", goes into the JSON and into the state argument.
     */
    private void sendCurrentState(boolean screenOn) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("icon", SENSOR_ICON);
            jsonObject.put("state", String.valueOf(screenOn));

            updateSensor(jsonObject, SENSOR_ICON, String.valueOf(screenOn));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
