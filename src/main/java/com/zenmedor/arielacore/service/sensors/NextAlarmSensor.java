package com.zenmedor.arielacore.service.sensors;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the time of the next alarm clock ("" when none is set), re-sent whenever the system
 * reports that it changed.
 */
public class NextAlarmSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(NextAlarmSensor.class);

    private static final int SENSOR_CLASS = 16;
    private static final String SENSOR_NAME = " Next Alarm Sensor";
    private static final String SENSOR_ID = "_nextalarm";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:alarm";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED.equals(intent.getAction()))
                sendNextAlarm();
        }
    };

    public NextAlarmSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_TIMESTAMP, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray attributes = new JSONArray();
            attributes.put("icon").put("state");
            registerMQTTSensor(attributes);
        }

        mContext.registerReceiver(mReceiver, new IntentFilter(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));
        sendNextAlarm();
    }

    public static void registerMobileApi(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "");
            json.put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        registerMobileAPISensor(context, json, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_TIMESTAMP.getDeviceClass(), SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS))
            return false;
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) || isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
        }
    }

    private void sendNextAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo info = alarmManager != null ? alarmManager.getNextAlarmClock() : null;
        String state = "";
        if (info != null) {
            synchronized (DATE_FORMAT) {
                state = DATE_FORMAT.format(new Date(info.getTriggerTime()));
            }
        }
        try {
            JSONObject json = new JSONObject();
            json.put("state", state);
            json.put("icon", SENSOR_ICON);
            updateSensor(json, SENSOR_ICON, state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
