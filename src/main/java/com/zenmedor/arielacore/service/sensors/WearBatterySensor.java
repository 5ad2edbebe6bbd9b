/*
 * Reports a paired watch's battery as a sensor, using a request/reply exchange with the watch. The
 * constructor sends a battery request at once, and a main-looper Handler then repeats it every 20
 * seconds. Replies come back as app-local broadcasts that the inner receiver filters by the
 * "message" extra. The receiver parses the "data" JSON and passes it to updateSensor, using the
 * watch's own icon when the reply carries one. cleanup stops the polling chain and unregisters the
 * receiver, so it must run once the sensor is discarded.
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

public class WearBatterySensor extends AbstractSensor {

    private static final String TAG = Utils.makeTAG(WearBatterySensor.class);

    private static final String SENSOR_ID = "_wear_battery";
    private static final String SENSOR_NAME = " Battery Sensor";
    private static final String SENSOR_ICON = "mdi:battery";
    private static final String SENSOR_UOM = "%";
    private static final int SENSOR_CLASS = 22;

    private static final int MSG_GET_WEAR_BATTERY = 1;
    private Handler mHandler = null;
    private final WearMessageReceiver mReceiver;

    public WearBatterySensor(SensorsAddon sensorsAddon) {
        // The display name joins the lowercased tracking name into a fixed pattern, so a tracking
        // name of "Phone" gives "Wear phone Battery Sensor".
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_BATTERY, "Wear " + Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        // The MQTT attribute list is registered only when sensor class 22 is switched on in the
        // MQTT settings; otherwise no MQTT registration happens here.
        if (isSensorEnabled(mContext,"setting_active_mqtt_sensors",SENSOR_CLASS)) {
            JSONArray jsonAttributes = new JSONArray();
            jsonAttributes.put("voltage").put("temperature").put("status").put("power").put("health").put("device_class").put("icon").put("charging_state").put("technology");
            registerMQTTSensor(jsonAttributes);
        }
        // Polls are queued on the main looper, so getWearBattery always runs on the main thread,
        // as does onReceive for a receiver registered without its own Handler.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_GET_WEAR_BATTERY: {
                        getWearBattery();
                        break;
                    }
                    default:
                        Log.e(TAG, "unhandled message = " + message.what);
                }
            }
        };
        // This call needs mHandler to exist already, because getWearBattery schedules the next
        // poll on it.
        getWearBattery();
        mReceiver = new WearMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenmedor.ariela.wearable.message");
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED accepts only broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, intentFilter);
        }
    }

    public static void registerMobileApi(Context context) {
        JSONObject jsonAttributes = new JSONObject();
        // Mobile-app registration sends an empty attribute object; attributes arrive later with
        // each update.
        registerMobileAPISensor(context,jsonAttributes,SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_BATTERY.getDeviceClass(), SENSOR_ICON, "Wear " + Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

    /**
     * The sensor counts as enabled only when the Wear app is installed, the main toggle for class
     * 22 is on, and at least one of the MQTT or mobile-app outputs is on.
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

    private void getWearBattery() {
        if (Utils.DEBUG) Log.d(TAG, "getWearBattery: called");
        WearMessageHandler.sendMessage(mContext, "/ariela_msg_get_battery_info","");
        // ask the watch again in 20 seconds
        mHandler.removeMessages(MSG_GET_WEAR_BATTERY);
        // Clearing queued polls first keeps exactly one pending request, so a poll started outside
        // the Handler does not start a second 20-second chain.
        Message msg = mHandler.obtainMessage(MSG_GET_WEAR_BATTERY);
        mHandler.sendMessageDelayed(msg,20000);

    }

    @Override
    public void cleanup() {
        // Removing the pending message ends the self-rescheduling loop; without it the Handler
        // would keep messaging the watch after cleanup.
        if (mHandler != null) mHandler.removeMessages(MSG_GET_WEAR_BATTERY);
        if (mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // Unregistering a receiver that is not registered, for example on a second
                // cleanup, throws IllegalArgumentException, which is only logged here.
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    private class WearMessageReceiver extends BroadcastReceiver {
        WearMessageReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing "message" extra becomes an empty string, so it and a null extra both take
            // the early return.
            String message = intent.hasExtra("message") ? intent.getStringExtra("message") : "";
            if (TextUtils.isEmpty(message)) {
                Log.e(TAG, "onReceive: null message");
                return;
            }

            if (Utils.DEBUG) Log.d(TAG, "onReceive: message = " + message);

            // Other replies on the same broadcast action fall through the switch and are ignored.
            switch (message) {
                case "/ariela_msg_set_battery_info": {
                    String jsonInfo = intent.getStringExtra("data");
                    try {
                        // Malformed JSON throws JSONException, which is caught below, and the
                        // sensor keeps its previous value.
                        JSONObject objInfo = new JSONObject(jsonInfo);
                        String icon = objInfo.has("icon") ? objInfo.getString("icon") : SENSOR_ICON;
                        // A missing "state" key also throws JSONException; String.valueOf turns a
                        // numeric state such as 85 into "85".
                        String state = String.valueOf(objInfo.get("state"));
                        // The whole reply object becomes the attribute set, so its keys should
                        // match the attribute names registered for MQTT.
                        updateSensor(objInfo, icon, state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }
}
