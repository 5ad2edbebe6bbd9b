/*
 * Reports a paired watch's heart rate as a sensor that has no device class. A main-looper Handler
 * sends a heart-rate request to the watch right away and then every 20 seconds. Replies come back
 * as app-local broadcasts on the shared wearable action, and the inner receiver reacts only to the
 * heart-rate reply. It passes the reply JSON to updateSensor with a fixed icon. cleanup cancels
 * the pending poll and unregisters the receiver.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;
import com.zenmedor.arielacore.wearable.WearMessageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearHeartRateSensor extends AbstractSensor {

    private static final String TAG = Utils.makeTAG(WearHeartRateSensor.class);

    private static final String SENSOR_ID = "_wear_heart_rate";
    private static final String SENSOR_NAME = " Heart Rate Sensor";
    private static final String SENSOR_ICON = "mdi:cards-heart";
    private static final String SENSOR_UOM = "bpm";
    private static final int SENSOR_CLASS = 24;

    private static final int MSG_GET_HEART_RATE = 1;
    private Handler mHandler = null;
    private final WearMessageReceiver mReceiver;

    public WearHeartRateSensor(SensorsAddon sensorsAddon) {
        // A null device class is passed here and in registerMobileApi, so no device class is set
        // for this sensor on either path.
        super(sensorsAddon, null, "Wear " + Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        // MQTT attributes are registered only when class 24 is enabled in the MQTT settings.
        if (isSensorEnabled(mContext,"setting_active_mqtt_sensors",SENSOR_CLASS)) {
            JSONArray jsonAttributes = new JSONArray();
            jsonAttributes.put("sensor_name").put("vendor").put("version").put("power").put("resolution").put("icon").put("max_range");
            registerMQTTSensor(jsonAttributes);
        }
        // The Handler only drives the polling loop; any message code other than MSG_GET_HEART_RATE
        // is logged and dropped.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_GET_HEART_RATE: {
                        getWearHeartRate();
                        break;
                    }
                    default:
                        Log.e(TAG, "unhandled message = " + message.what);
                }
            }
        };
        // The first request goes out at construction, after mHandler is assigned, since
        // getWearHeartRate reschedules itself on it.
        getWearHeartRate();
        mReceiver = new WearMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenmedor.ariela.wearable.message");
        // On API 33 and later the export flag is required; RECEIVER_NOT_EXPORTED limits delivery
        // to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, intentFilter);
        }
    }

    public static void registerMobileApi(Context context) {
        JSONObject jsonAttributes = new JSONObject();
        registerMobileAPISensor(context,jsonAttributes,null, SENSOR_ICON, "Wear " + Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

    /**
     * Enabled means the Wear app is present, class 24 is on in the main settings, and it is on for
     * MQTT or the mobile app.
     */
    public static boolean isSensorEnabled(Context context) {
        if (Utils.isAndroidWearInstalled(context)) {
            if (!isSensorEnabled(context, "setting_active_main_sensors",SENSOR_CLASS)) return false;
            return isSensorEnabled(context,"setting_active_mqtt_sensors",SENSOR_CLASS) || isSensorEnabled(context,"setting_active_mobile_app_sensors",SENSOR_CLASS);
        } else {
            Log.e(TAG, "isSensorEnabled: android wear app not present");
        }
        return false;
    }

    private void getWearHeartRate() {
        if (Utils.DEBUG) Log.d(TAG, "getWearHeartRate: called");
        WearMessageHandler.sendMessage(mContext, "/ariela_msg_get_heart_rate_info","");
        // ask the watch again in 20 seconds
        mHandler.removeMessages(MSG_GET_HEART_RATE);
        // Any queued poll is removed just before this, so only one delayed request is pending at a
        // time whatever the caller.
        Message msg = mHandler.obtainMessage(MSG_GET_HEART_RATE);
        mHandler.sendMessageDelayed(msg,20000);

    }

    @Override
    public void cleanup() {
        // Without this removal the Handler would go on polling the watch every 20 seconds after
        // the sensor is discarded.
        if (mHandler != null) mHandler.removeMessages(MSG_GET_HEART_RATE);
        if (mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException here means the receiver was not registered, for example
                // if cleanup runs twice.
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    private class WearMessageReceiver extends BroadcastReceiver {
        WearMessageReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            // An absent extra is treated like an empty one and rejected by the check below.
            String message = intent.hasExtra("message") ? intent.getStringExtra("message") : "";
            if (TextUtils.isEmpty(message)) {
                Log.e(TAG, "onReceive: null message");
                return;
            }

            if (Utils.DEBUG) Log.d(TAG, "onReceive: message = " + message);

            // Battery replies share this broadcast action and are skipped by the switch.
            switch (message) {
                case "/ariela_msg_set_heart_rate_info": {
                    String jsonInfo = intent.getStringExtra("data");
                    try {
                        // A bad or partial payload raises JSONException, which is caught and
                        // printed, and no update is sent.
                        JSONObject objInfo = new JSONObject(jsonInfo);
                        // "state" is required; its value, such as the integer 72, is sent on as
                        // the string "72".
                        String state = String.valueOf(objInfo.get("state"));
                        // Unlike the battery reply, any icon in the payload is ignored and the
                        // fixed heart icon is always used.
                        updateSensor(objInfo, SENSOR_ICON, state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }
}
