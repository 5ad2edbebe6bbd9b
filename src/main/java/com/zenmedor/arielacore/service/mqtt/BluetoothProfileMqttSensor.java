package com.zenmedor.arielacore.service.mqtt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationServices;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared code of A2DPMQTTSensor and HFPMQTTSensor: tracks the last device connected on one
 * Bluetooth profile (state true/false, name, address, time and, with location permission, where).
 */
abstract class BluetoothProfileMqttSensor extends AbstractMqttSensor implements BluetoothProfile.ServiceListener {
    private static final String TAG = Utils.makeTAG(BluetoothProfileMqttSensor.class);

    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
    private final int mProfile;
    private final String mIcon;
    private final String mStateTopic;
    private final BluetoothAdapter mAdapter;
    private BluetoothProfile mProxy;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) getProfileProxy();
                else if (state == BluetoothAdapter.STATE_OFF) closeProfileProxy();
                return;
            }
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            // Only settled states are reported, not CONNECTING / DISCONNECTING.
            if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED)
                sendDeviceInformation(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), state == BluetoothProfile.STATE_CONNECTED);
        }
    };

    BluetoothProfileMqttSensor(MQTTAddon parent, int profile, String connectionAction, String suffix, String name, String icon) {
        super(parent);
        mProfile = profile;
        mIcon = icon;
        String sensorId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + suffix;
        mStateTopic = mDiscoveryTopic + "/sensor/" + sensorId + (mHaveJSONAttributesTopic ? "/attributes" : "/state");

        JSONObject config = new JSONObject();
        try {
            config.put("name", Utils.getTrackingName(mContext) + name);
            config.put("state_topic", mStateTopic);
            config.put("value_template", "{{ value_json.state }}");
            config.put(mJSONAttributes, mHaveJSONAttributesTopic ? mStateTopic
                    : new JSONArray().put("last_device_name").put("last_device_mac").put("icon").put("last_device_latitude")
                    .put("last_device_longitude").put("maps").put("active").put("last_seen"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishData(mDiscoveryTopic + "/sensor/" + sensorId + "/config", config);

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null && mAdapter.getState() == BluetoothAdapter.STATE_ON) getProfileProxy();
        IntentFilter filter = new IntentFilter(connectionAction);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    public void cleanup() {
        closeProfileProxy();
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
        }
    }

    private void getProfileProxy() {
        if (mProxy == null && mAdapter != null) mAdapter.getProfileProxy(mContext, this, mProfile);
    }

    private void closeProfileProxy() {
        if (mProxy != null && mAdapter != null) {
            mAdapter.closeProfileProxy(mProfile, mProxy);
            mProxy = null;
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        mProxy = proxy;
        List<BluetoothDevice> devices = proxy.getConnectedDevices();
        // Only the first connected device is reported.
        if (devices != null && !devices.isEmpty()) sendDeviceInformation(devices.get(0), true);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        mProxy = null;
    }

    private void sendDeviceInformation(BluetoothDevice device, boolean state) {
        if (device == null) return;
        JSONObject json = new JSONObject();
        try {
            json.put("state", state);
            json.put("active", state);
            json.put("last_device_name", device.getName());
            json.put("last_device_mac", device.getAddress());
            synchronized (mDateFormat) {
                json.put("last_seen", mDateFormat.format(new Date()));
            }
            json.put("icon", mIcon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishData(mStateTopic, json);

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && Utils.hasAndroid10LocationPermission(mContext)) {
            // A second update adds where the device was last seen.
            LocationServices.getFusedLocationProviderClient(mContext).getLastLocation().addOnSuccessListener(location -> {
                if (location == null) return;
                try {
                    json.put("last_device_latitude", location.getLatitude());
                    json.put("last_device_longitude", location.getLongitude());
                    json.put("maps", "http://maps.google.com/maps?daddr=" + location.getLatitude() + "," + location.getLongitude());
                    publishData(mStateTopic, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }
}
