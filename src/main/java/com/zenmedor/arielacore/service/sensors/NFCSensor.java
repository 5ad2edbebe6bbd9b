package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the text of the last NFC tag read, which arrives as an update intent with action
 * Constants.ACTION_NFC_TAG_READ and extra Constants.EXTRA_NFC_TAG.
 */
public class NFCSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(NFCSensor.class);

    private static final int SENSOR_CLASS = 12;
    private static final String SENSOR_NAME = " NFC Reader Sensor";
    private static final String SENSOR_ID = "_nfcreader";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:nfc";

    public NFCSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, null, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray attributes = new JSONArray();
            attributes.put("icon").put("state");
            registerMQTTSensor(attributes);
        }
    }

    public static void registerMobileApi(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", "");
            json.put("icon", SENSOR_ICON);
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
    }

    @Override
    public void onUpdateIntentReceived(Intent intent) {
        if (intent == null || !Constants.ACTION_NFC_TAG_READ.equals(intent.getAction())) return;
        String tag = intent.getStringExtra(Constants.EXTRA_NFC_TAG);
        if (tag == null) tag = "";
        if (Utils.DEBUG) Log.d(TAG, "onUpdateIntentReceived: tag = " + tag);
        try {
            JSONObject json = new JSONObject();
            json.put("state", tag);
            json.put("icon", SENSOR_ICON);
            updateSensor(json, SENSOR_ICON, tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
