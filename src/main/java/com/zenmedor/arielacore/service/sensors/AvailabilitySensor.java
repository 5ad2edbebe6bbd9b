/*
 * Publishes a heartbeat timestamp sensor whose state is the current local time, formatted to the
 * minute with a numeric zone offset. The time is sent on construction and then every 60 seconds
 * from a Timer thread. The constructor registers the MQTT sensor only when that setting is on, but
 * the timer runs either way until cleanup cancels it. registerMobileApi is a static counterpart
 * that registers the same sensor with an empty state.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailabilitySensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(AvailabilitySensor.class);

    private static final String SENSOR_ID = "_availability";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:lifebuoy";
    private static final int SENSOR_CLASS = 17;
    private static final String SENSOR_NAME = " Availability Sensor";

    private final Timer mTimer;

    /**
     * The pattern puts a literal 'T' between date and time, stops at minutes and ends with an
     * offset such as +0100. Locale.US keeps the digits ASCII whatever the device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);

    public AvailabilitySensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_TIMESTAMP, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase(Locale.getDefault()) + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if(isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray extraData = new JSONArray();
            extraData.put("icon");
            extraData.put("state");
            registerMQTTSensor(extraData);
        }

        mTimer = new Timer();
        if (mTimer != null) {
            // Delay 0 makes the first timer run fire at once, in addition to the direct call
            // below. The 60000 ms period repeats it every minute.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendArielaAvailability();
                }
            }, 0, 60000);
        }

        sendArielaAvailability();
    }

    /**
     * Requires the main switch for class 17 plus either the MQTT switch or the mobile-app switch.
     */
    public static boolean isSensorEnabled(Context context) {
        if(!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return false;
        }

        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) ||
                isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    public static void registerMobileApi(Context context) {
        JSONObject attributes = new JSONObject();
        try {
            // The state starts empty at registration and is filled in by later timestamp updates.
            attributes.put("state", "");
            attributes.put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        registerMobileAPISensor(context, attributes, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_TIMESTAMP.getDeviceClass(), SENSOR_ICON, Utils.getTrackingName(context).toLowerCase(Locale.getDefault()) + SENSOR_NAME, SENSOR_UOM, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, "");
    }

    @Override
    public void cleanup() {
        // Timer.cancel stops future runs, but a run already in progress still finishes.
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (Utils.DEBUG) Log.d(TAG, "cleanup: called");
    }

    /**
     * Each call reads the clock anew. The same formatted string is used both as the state
     * attribute and as the value passed to updateSensor.
     */
    private void sendArielaAvailability() {
        Calendar calendar = Calendar.getInstance();
        String dateFormated = DATE_FORMAT.format(calendar.getTime());

        JSONObject attributes = new JSONObject();
        try {
            attributes.put("state", dateFormated);
            attributes.put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateSensor(attributes, SENSOR_ICON, dateFormated);
    }
}
