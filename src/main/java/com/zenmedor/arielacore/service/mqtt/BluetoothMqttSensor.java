package com.zenmedor.arielacore.service.mqtt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes whether Bluetooth is on, with the adapter name and address, the bonded devices and the
 * devices found by discovery.
 */
public class BluetoothMqttSensor extends AbstractMqttSensor {
    private static final String TAG = Utils.makeTAG(BluetoothMqttSensor.class);

    private static final String SENSOR_ID = "_bluetooth";
    private static final String SENSOR_ICON = "mdi:bluetooth";

    private final BluetoothAdapter mAdapter;
    private final String mStateTopic;
    /**
     * Discovered devices keyed by address, so a device found twice is listed once.
     */
    private final Map<String, JSONObject> mDiscovered = new LinkedHashMap<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return;
                try {
                    mDiscovered.put(device.getAddress(), new JSONObject().put("name", device.getName())
                            .put("mac", device.getAddress())
                            .put("rssi", intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) mAdapter.startDiscovery();
                else if (state == BluetoothAdapter.STATE_OFF) mDiscovered.clear();
                else return;
            }
            sendBluetoothState();
        }
    };

    public static String getSensorConfiguration(Context context) {
        return MQTTSensorConfigInfo.getSensorConfiguration(context, SensorsAddon.SENSOR_BLUETOOTH);
    }

    public BluetoothMqttSensor(MQTTAddon parent) {
        super(parent);
        String sensorId = "android_" + Utils.getTrackingName(mContext).toLowerCase() + SENSOR_ID;
        mStateTopic = mDiscoveryTopic + "/sensor/" + sensorId + (mHaveJSONAttributesTopic ? "/attributes" : "/state");

        JSONObject config = new JSONObject();
        try {
            config.put("name", Utils.getTrackingName(mContext) + " Bluetooth Sensor");
            config.put("state_topic", mStateTopic);
            config.put("value_template", "{{ value_json.state }}");
            if (!mHaveJSONAttributesTopic) {
                config.put(mJSONAttributes, new JSONArray().put("icon").put("name").put("mac")
                        .put("discovered_devices").put("bonded_devices"));
            } else {
                config.put(mJSONAttributes, mStateTopic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        publishData(mDiscoveryTopic + "/sensor/" + sensorId + "/config", config);

        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            Log.e(TAG, "BluetoothMqttSensor: no bluetooth adapter");
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mReceiver, filter);
        sendBluetoothState();
        if (mAdapter.isEnabled() && !mAdapter.isDiscovering()) mAdapter.startDiscovery();
    }

    @Override
    public void cleanup() {
        if (mAdapter == null) return;
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
        }
    }

    private void sendBluetoothState() {
        try {
            JSONArray bonded = new JSONArray();
            Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
            if (devices != null) {
                for (BluetoothDevice d : devices)
                    bonded.put(new JSONObject().put("name", d.getName()).put("mac", d.getAddress()));
            }
            JSONObject json = new JSONObject();
            json.put("state", String.valueOf(mAdapter.isEnabled()));
            json.put("name", mAdapter.getName());
            json.put("mac", mAdapter.getAddress());
            json.put("icon", SENSOR_ICON);
            json.put("bonded_devices", bonded);
            json.put("discovered_devices", new JSONArray(mDiscovered.values()));
            publishData(mStateTopic, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
