package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the phone call state: "idle", "ringing" or "offhook".
 */
public class CallStateSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(CallStateSensor.class);

    private static final int SENSOR_CLASS = 5;
    private static final String SENSOR_NAME = " Call State Sensor";
    private static final String SENSOR_ID = "_callstate";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:phone-hangup";

    private PhoneStateListener mPhoneListener;
    private volatile boolean mCleanedUp;

    public CallStateSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, null, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray attributes = new JSONArray();
            attributes.put("icon").put("state");
            registerMQTTSensor(attributes);
        }

        // PhoneStateListener needs a looper, so it is created and registered on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mCleanedUp) return;
            TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony == null) {
                Log.e(TAG, "onCreate: null telephony manager");
                return;
            }
            mPhoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    sendCallState(state);
                }
            };
            telephony.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        });
    }

    public static void registerMobileApi(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "idle");
            json.put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No device class: the state is free text.
        registerMobileAPISensor(context, json, null, SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "idle", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS))
            return false;
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) || isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        mCleanedUp = true;
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && mPhoneListener != null) {
            telephony.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
            mPhoneListener = null;
        }
    }

    private void sendCallState(int callState) {
        String state;
        String icon;
        switch (callState) {
            case TelephonyManager.CALL_STATE_RINGING:
                state = "ringing";
                icon = "mdi:phone-incoming";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                state = "offhook";
                icon = "mdi:phone-in-talk";
                break;
            default:
                state = "idle";
                icon = "mdi:phone-hangup";
        }
        try {
            JSONObject json = new JSONObject();
            json.put("state", state);
            json.put("icon", icon);
            updateSensor(json, icon, state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
