/*
 * Reports Bluetooth A2DP audio devices as a sensor, with the device's name, address, the time it
 * was seen and, when location permission allows, the phone's last known location. The constructor
 * registers the sensor, requests the A2DP profile proxy if Bluetooth is on, and registers a
 * broadcast receiver. The receiver opens or closes the proxy as the adapter turns on or off, and
 * reports each device that becomes fully connected or disconnected. Once the proxy arrives, the
 * first device that is already connected is reported. cleanup releases both the proxy and the
 * receiver.
 */
package com.zenmedor.arielacore.service.sensors;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sensor that lets the user track the last connected A2DP device
 */

public class A2DPSensor extends AbstractSensor implements BluetoothProfile.ServiceListener {

    private static final String TAG = Utils.makeTAG(A2DPSensor.class);
    private static final String SENSOR_ID = "_a2dp";
    private static final String SENSOR_UOM = "";
    private static final int SENSOR_CLASS = 19;
    /**
     * Appended directly to the lowercased tracking name, so the leading space separates the two; a
     * tracking name of "Phone" gives "phone A2DP Sensor".
     */
    private static final String SENSOR_NAME = " A2DP Sensor";
    private static final String SENSOR_ICON = "mdi:bluetooth-audio";

    /**
     * Minute precision with a numeric zone offset such as +0100; used for the last_seen attribute.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
    private final BluetoothAdapter mAdapter;
    /**
     * Null until onServiceConnected delivers the proxy, and set back to null when the proxy is
     * closed or the service disconnects; getProfileProxy checks it before making a new request.
     */
    private BluetoothA2dp mProfileSink;
    private final ProfileStatusReceiver mReceiver;
    private final FusedLocationProviderClient mFusedClient;


    public A2DPSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE,
                Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME,
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        // MQTT registration only declares the attribute names; sendDeviceInformation supplies the
        // values later through updateSensor.
        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray sensorAttributes = new JSONArray();
            sensorAttributes.put("icon").put("last_device_name").put("last_device_mac")
                    .put("last_device_latitude").put("maps").put("state")
                    .put("last_seen").put("last_device_longitude");
            registerMQTTSensor(sensorAttributes);
        }
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mFusedClient = LocationServices.getFusedLocationProviderClient(mContext);
        // The proxy request is asynchronous. If Bluetooth is off at this point, the receiver
        // requests the proxy later, when it sees STATE_ON.
        if (mAdapter != null && mAdapter.getState() == BluetoothAdapter.STATE_ON) { //only get proxy if BT is on
            getProfileProxy();
        }
        // One receiver handles both adapter power changes and A2DP connection changes, and it
        // stays registered until cleanup.
        mReceiver = new ProfileStatusReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * True only when the main sensor setting enables this class and at least one transport, MQTT
     * or the mobile app, also enables it.
     */
    public static boolean isSensorEnabled(Context context) {
        if (isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) || isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
        }
        return false;
    }

    /**
     * Registers with empty placeholder values and the state "false". A JSONException is only
     * printed, and registration still goes ahead with whatever attributes were added before it.
     */
    public static void registerMobileApi(Context context) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("icon", SENSOR_ICON).put("last_device_name", "")
                    .put("last_device_mac", "")
                    .put("last_device_latitude", "").put("maps", "").put("state", String.valueOf(false))
                    .put("last_seen", "").put("last_device_longitude", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        registerMobileAPISensor(context, attributes,
                SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE.getDeviceClass(), SENSOR_ICON,
                Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, SENSOR_UOM,
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, "");
    }


    @Override
    public void cleanup() {
        // Releases the A2DP proxy before dropping the receiver; the proxy may already be gone, in
        // which case this does nothing.
        this.closeProfileProxy();
        if (mReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example if cleanup runs twice; that case is only logged.
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }

        }
    }

    /**
     * Send device information
     *
     * @param device the Bluetooth device whose info we need to get
     */
    private void sendDeviceInformation(@Nullable BluetoothDevice device, boolean state) {
        // A null device produces no sensor update at all.
        if (device == null) {
            return;
        }
        JSONObject attributes = new JSONObject();
        try {
            final Calendar now = Calendar.getInstance();
            String lastSeen = DATE_FORMAT.format(now.getTime());

            attributes.put("last_device_name", device.getName());
            attributes.put("last_device_mac", device.getAddress());
            // Stored here as a JSON boolean, while updateSensor receives the same value as the
            // string "true" or "false".
            attributes.put("state", state);
            attributes.put("last_seen", lastSeen);
            attributes.put("icon", SENSOR_ICON);
            // Location is added only when fine location, coarse location and the Utils Android 10
            // location check all pass. Otherwise only the update at the end is sent, with no
            // coordinates.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && Utils.hasAndroid10LocationPermission(mContext)) {
                if (mFusedClient != null) {
                    // The success listener runs asynchronously and sends a second update, with
                    // coordinates added to the same attributes object. If the last location is
                    // null, only the unconditional update below is sent.
                    mFusedClient.getLastLocation().addOnSuccessListener(location -> {
                        if (location != null) {
                            try {
                                attributes.put("last_device_latitude", location.getLatitude());
                                attributes.put("last_device_longitude", location.getLongitude());
                                attributes.put("maps",
                                        "http://maps.google.com/maps?daddr=" + location.getLatitude() + "," + location.getLongitude());

                                // insert attributes and update sensor
                                updateSensor(attributes, SENSOR_ICON, String.valueOf(state));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "sendDeviceInformation: fused client is null");
                }
            } else {
                Log.e(TAG, "sendDeviceInformation: location permission not granted");
            }
        } catch (JSONException e) {
            // If a put fails, the method still falls through to the update below with whatever
            // attributes were already set.
            e.printStackTrace();
        }


        // insert attributes and update sensor
        updateSensor(attributes, SENSOR_ICON, String.valueOf(state));

    }

    /**
     * Request the A2DP profile proxy unless it is already held.
     */
    private void getProfileProxy() {
        // Only a proxy that has already arrived blocks a new request. The result of the request
        // itself is delivered to onServiceConnected.
        if (mProfileSink != null) {
            Log.e(TAG, "getProfileProxy: proxy already init");
            return;
        }
        mAdapter.getProfileProxy(mContext, this, BluetoothProfile.A2DP);
    }

    /**
     * Close the profile proxy object to clean up.
     */
    private void closeProfileProxy() {
        if (mProfileSink != null && mAdapter != null) {
            mAdapter.closeProfileProxy(BluetoothProfile.A2DP, mProfileSink);
            // Clearing the field lets the next STATE_ON request a fresh proxy.
            mProfileSink = null;
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (Utils.DEBUG) {
            Log.d(TAG, "onServiceConnected");
        }
        // The cast holds because only the A2DP profile is ever requested with this listener.
        mProfileSink = (BluetoothA2dp) proxy;
        if (mProfileSink != null) {
            List<BluetoothDevice> a2dpDevices = mProfileSink.getConnectedDevices();
            if (a2dpDevices != null && !a2dpDevices.isEmpty()) {
                // Only the first connected device is reported, as connected. Any others in the
                // list are reported only when their own connection broadcast arrives.
                BluetoothDevice device = a2dpDevices.get(0);
                if (device != null) {
                    sendDeviceInformation(device, true);
                    Log.e(TAG, "onServiceConnected: HFP device = " + device.toString());
                } else {
                    Log.e(TAG, "onServiceConnected: no HFP connected devices");

                }
            } else {
                Log.e(TAG, "onServiceConnected: no HFP connected devices");
            }
        } else {
            Log.e(TAG, "onServiceConnected: null service");
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Drops the reference without closing it, so the next STATE_ON can request a new proxy.
        mProfileSink = null;
    }

    private class ProfileStatusReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }
            String action = intent.getAction();
            if (Utils.DEBUG) {
                Log.d(TAG, "onReceive intent = " + action);
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:

                    // A missing extra defaults to ERROR, which matches neither branch.
                    // Transitional states, such as turning on or turning off, are ignored as well.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (Utils.DEBUG) {
                        Log.d(TAG, "onReceive: ACTION_STATE_CHANGED: state = " + state);
                    }
                    if (state == BluetoothAdapter.STATE_ON) {
                        getProfileProxy();
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        closeProfileProxy();
                    }
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The default of 0 equals STATE_DISCONNECTED, so a missing state extra is
                    // treated as a disconnect.
                    int profileState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);

                    if (Utils.DEBUG) {
                        Log.d(TAG, "onReceive: profile state changed: state = " + profileState);
                    }
                    if (device == null || (profileState != BluetoothProfile.STATE_DISCONNECTED &&
                            profileState != BluetoothProfile.STATE_CONNECTED)) {
                        return; // if not disconnect or connect, do nothing (probably CONNECTING or DISCONNECTING)
                    }
                    // The boolean becomes the sensor state: true on connect and false on
                    // disconnect. The device's name and address are sent in both cases.
                    sendDeviceInformation(device, profileState == BluetoothProfile.STATE_CONNECTED);
                    break;
                default:
                    // do nothing

            }

        }
    }


}
