/*
 * Publishes the phone's WiFi radio state and connection details as a sensor. The constructor
 * registers a receiver for WiFi state-change broadcasts, so values change only when such a
 * broadcast arrives. On each broadcast the receiver maps the radio state to a word. Only in the
 * enabled state does it read SSID, BSSID, signal, speed, IP and MAC from WifiManager; other states
 * send empty strings and zeros. The attribute keys it fills match both the MQTT list and the
 * placeholder object used for mobile-app registration. cleanup unregisters the receiver.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiSensor extends AbstractSensor {

    private static final String TAG = Utils.makeTAG(WiFiSensor.class);

    private static final String SENSOR_ID = "_wifi";
    private static final String SENSOR_NAME = " WiFi Sensor";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:wifi";
    private static final int SENSOR_CLASS = 4;

    private WiFiStatusReceiver mReceiver;

    public WiFiSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        if (isSensorEnabled(mContext,"setting_active_mqtt_sensors",SENSOR_CLASS)) {
            JSONArray jsonAttributes = new JSONArray();
            // These names match the keys put into the attributes in onReceive, plus "state", which
            // is sent as its own value.
            jsonAttributes.put("ssid").put("bssid").put("rssi").put("link_speed").put("ip").put("signal").put("icon").put("mac");
            registerMQTTSensor(jsonAttributes);
        }
        mReceiver = new WiFiStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Only WIFI_STATE_CHANGED_ACTION is filtered, so connecting to a different network while
        // the radio stays on does not by itself trigger an update.
        mContext.registerReceiver(mReceiver,intentFilter);
    }

    // WifiInfo keeps the IPv4 address as an int with the first octet in the lowest byte
    private static String getIpAddress(WifiInfo wifiInfo) {
        int value = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d",
                (value & 0xff), (value >> 8 & 0xff), (value >> 16 & 0xff), (value >> 24 & 0xff));
    }

    public static void registerMobileApi(Context context) {
        JSONObject jsonAttributes = new JSONObject();
        try {
            // The placeholder values carry the same keys as a real update, and the icon already
            // holds its final value, so the registration announces the full attribute set.
            jsonAttributes.put("state","");
            jsonAttributes.put("ssid","").put("bssid","").put("rssi","").put("link_speed","").put("ip","").put("signal","").put("icon",SENSOR_ICON).put("mac","");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        registerMobileAPISensor(context,jsonAttributes,SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE.getDeviceClass(), SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, "", SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

    /**
     * Unlike the Wear sensors there is no installed-app check; only the main toggle for class 4
     * and at least one output, MQTT or mobile app, are needed.
     */
    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors",SENSOR_CLASS)) return false;
        return isSensorEnabled(context,"setting_active_mqtt_sensors",SENSOR_CLASS) || isSensorEnabled(context,"setting_active_mobile_app_sensors",SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        if (mReceiver != null) {
            try {
                // A receiver that was never registered, or was already unregistered, raises
                // IllegalArgumentException; it is logged rather than thrown.
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    private class WiFiStatusReceiver extends BroadcastReceiver {

        WiFiStatusReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }

            if (Utils.DEBUG) Log.d(TAG,"WiFiStatusReceiver intent = " + intentAction);

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intentAction)) {
                JSONObject jsonAttributes = new JSONObject();
                try {
                    String state;
                    String ssid = "";
                    String bssid = "";
                    int rssi = 0 ;
                    int linkSpeed = 0;
                    String ip = "";
                    String mac = "";
                    int signal = 0;
                    // A missing extra yields -1, which matches no WifiManager state and is
                    // reported as "unknown".
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                    if (Utils.DEBUG) Log.d(TAG,"onReceive: wifiState = " + wifiState);
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_DISABLED: {
                            state = "disabled";
                            break;
                        }
                        case WifiManager.WIFI_STATE_DISABLING: {
                            state = "disabling";
                            break;
                        }
                        // Connection details are read only in this state; disabled, disabling,
                        // enabling and unknown all keep the defaults of empty strings and zeros.
                        case WifiManager.WIFI_STATE_ENABLED: {
                            state = "enabled";
                            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    // getSSID returns the name wrapped in double quotes when it
                                    // decodes as UTF-8, so the quotes are removed before
                                    // reporting.
                                    ssid = Utils.removeDoubleQuotes(wifiInfo.getSSID());
                                    bssid = wifiInfo.getBSSID();
                                    rssi = wifiInfo.getRssi();
                                    linkSpeed = wifiInfo.getLinkSpeed();
                                    ip = getIpAddress(wifiInfo);
                                    mac = wifiInfo.getMacAddress();
                                    // With 5 levels the result falls in 0 to 4, from weakest to
                                    // strongest, and is reported as the "signal" attribute.
                                    signal = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                                }
                            }
                            break;
                        }
                        case WifiManager.WIFI_STATE_ENABLING: {
                            state = "enabling";
                            break;
                        }
                        default: {
                            state = "unknown";
                        }
                    }
                    jsonAttributes.put("state",state);
                    jsonAttributes.put("ssid",ssid).put("bssid",bssid).put("rssi",rssi).put("link_speed",linkSpeed).put("ip",ip).put("signal",signal).put("icon",SENSOR_ICON).put("mac",mac);
                    // The same state word is sent both as the sensor state and as the "state"
                    // attribute.
                    updateSensor(jsonAttributes,SENSOR_ICON,state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
