package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.NotificationService;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the last notification posted on the device, as broadcast by NotificationService. The
 * state is the notification title, with message, title and packageName as attributes.
 */
public class NotificationGrabberSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(NotificationGrabberSensor.class);

    private static final int SENSOR_CLASS = 21;
    private static final String SENSOR_NAME = " Notification Grabber Sensor";
    private static final String SENSOR_ID = "_notification_grabber";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:bell-ring";

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !NotificationService.NOTIFICATION_GRABBER_INTENT.equals(intent.getAction())) return;
            String title = intent.getStringExtra(NotificationService.NOTIFICATION_GRABBER_TITLE);
            if (title == null) title = "";
            try {
                JSONObject json = new JSONObject();
                json.put("state", title);
                json.put("message", intent.getStringExtra(NotificationService.NOTIFICATION_GRABBER_MESSAGE));
                json.put("title", title);
                json.put("packageName", intent.getStringExtra(NotificationService.NOTIFICATION_GRABBER_PACKAGE));
                json.put("icon", SENSOR_ICON);
                updateSensor(json, SENSOR_ICON, title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public NotificationGrabberSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_TIMESTAMP, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray attributes = new JSONArray();
            attributes.put("message").put("title").put("packageName").put("icon").put("state");
            registerMQTTSensor(attributes);
        }

        // NotificationService limits its broadcast to this package, so the receiver only hears
        // this app.
        mContext.registerReceiver(mReceiver, new IntentFilter(NotificationService.NOTIFICATION_GRABBER_INTENT));
    }

    public static void registerMobileApi(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "").put("message", "").put("title", "").put("packageName", "").put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No device class: the state is free text.
        registerMobileAPISensor(context, json, null, SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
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
}
