/*
 * Reports whether Bluetooth is on, along with the adapter name and MAC, bonded devices, and
 * devices found by discovery with their RSSI. One receiver handles both adapter state changes and
 * discovery results. It adds each new device, matched by MAC, to mDiscoveredDevices and
 * republishes the full attribute set through updateBluetoothInformations. A main-looper Handler
 * restarts discovery every 60 seconds with an emptied list. Turning Bluetooth on re-arms that
 * cycle, turning it off clears the list and stops it, and cleanup removes pending rescans and
 * unregisters the receiver.
 */
package com.zenmedor.arielacore.service.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(BluetoothSensor.class);

    private static final String SENSOR_ID = "_bluetooth";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:bluetooth";
    private static final int SENSOR_CLASS = 8;
    private static final String SENSOR_NAME = " Bluetooth Sensor";

    private final BluetoothAdapter mBTAdapter;
    /**
     * Holds devices from the current discovery round only, and is cleared at each rescan and when
     * the adapter turns off. It is changed from the receiver and the handler, and both run on the
     * main thread.
     */
    private final List<BTDevice> mDiscoveredDevices = new ArrayList<>();

    /**
     * Read once from the adapter here, then updated only from state broadcasts. It is the state
     * sent as "true" or "false".
     */
    private boolean mBluetoothEnabled;

    private Handler mHandler;
    private static final int MSG_SCAN = 1;

    public BluetoothSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if(isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray extraData = new JSONArray();
            extraData.put("name").put("mac").put("bonded_devices").put("icon").put("state").put("discovered_devices");
            registerMQTTSensor(extraData);
        }

        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth returns a null adapter, and every later use checks for that.
        mBluetoothEnabled = mBTAdapter != null && mBTAdapter.isEnabled();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mBluetoothReceiver, filter);

        updateBluetoothInformations();

        // Leaves a discovery that is already running in place instead of restarting it.
        if(mBTAdapter != null && !mBTAdapter.isDiscovering()) {
            mBTAdapter.startDiscovery();
        }

        // Restarts discovery every minute with a fresh list of discovered devices
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each tick empties the list before the new round, so a device that is no longer
                // found drops out within a minute. The message then re-posts itself, which gives
                // the 60-second cycle.
                if (msg.what == MSG_SCAN) {
                    mDiscoveredDevices.clear();
                    if (mBTAdapter != null) mBTAdapter.startDiscovery();

                    // Removing first keeps at most one MSG_SCAN queued, even if the state-change
                    // branch has queued one as well.
                    mHandler.removeMessages(MSG_SCAN);
                    Message m = mHandler.obtainMessage(MSG_SCAN);
                    mHandler.sendMessageDelayed(m, 60000);
                } else {
                    Log.e(TAG, "unhandled message = " + msg.what);
                }
            }
        };

        // The first rescan comes 60 seconds after construction, because the initial discovery was
        // already started above.
        mHandler.removeMessages(MSG_SCAN);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SCAN), 60000);
    }

    /**
     * Static counterpart for mobile-app registration. With no adapter, name and mac become empty
     * strings.
     */
    public static void registerMobileApi(Context context) {
        JSONObject attributes = new JSONObject();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            attributes.put("name", adapter != null ? adapter.getName() : "")
                    .put("mac", adapter != null ? adapter.getAddress() : "")
                    .put("bonded_devices", "")
                    .put("icon", SENSOR_ICON)
                    .put("state", adapter != null ? String.valueOf(adapter.isEnabled()) : false)
                    .put("discovered_devices", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        registerMobileAPISensor(context, attributes, SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE.getDeviceClass(), SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, SENSOR_UOM, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
    }

    /**
     * Requires the main switch for class 8 plus either the MQTT switch or the mobile-app switch.
     */
    public static boolean isSensorEnabled(Context context) {
        if(!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS)) {
            return false;
        }

        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) ||
                isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    @Override
    public void cleanup() {
        // Pending rescans are removed so the handler does not start discovery again after cleanup.
        mHandler.removeMessages(MSG_SCAN);

        if (mBluetoothReceiver != null) {
            try {
                mContext.unregisterReceiver(mBluetoothReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    private void updateBluetoothInformations() {
        JSONObject attributes = new JSONObject();
        try {
            // Rebuilds the whole attribute set on every call from the adapter and the current
            // contents of mDiscoveredDevices.
            attributes.put("state", String.valueOf(mBluetoothEnabled));
            attributes.put("name", mBTAdapter != null ? mBTAdapter.getName() : "");
            attributes.put("icon", SENSOR_ICON);
            attributes.put("mac", mBTAdapter != null ? mBTAdapter.getAddress() : "");

            JSONArray bonded_devices = new JSONArray();
            // With no adapter, or no paired devices, bonded_devices is sent as an empty array.
            Set<BluetoothDevice> devices = mBTAdapter != null ? mBTAdapter.getBondedDevices() : null;
            if(devices != null && !devices.isEmpty()) {
                for(BluetoothDevice d : devices) {
                    JSONObject device = new JSONObject();
                    device.put("name", d.getName());
                    device.put("mac", d.getAddress());
                    bonded_devices.put(device);
                }
            }
            attributes.put("bonded_devices", bonded_devices);

            JSONArray discovered_devices = new JSONArray();
            for(BTDevice device : mDiscoveredDevices) {
                JSONObject dev = new JSONObject();
                dev.put("name", device.deviceName);
                dev.put("mac", device.address);
                dev.put("rssi", device.rssi);

                discovered_devices.put(dev);
            }
            attributes.put("discovered_devices", discovered_devices);
        } catch (JSONException e) {
            Log.e(TAG, "updateBluetoothInformations: exception = " + e.toString());
        }

        // The state is mBluetoothEnabled as text, whatever the number of devices found.
        updateSensor(attributes, SENSOR_ICON, String.valueOf(mBluetoothEnabled));
    }

    /**
     * Null or empty names and addresses become empty strings, so equals can compare addresses
     * without a null check. Two entries are equal when their MAC matches, regardless of name or
     * rssi.
     */
    private class BTDevice {
        private String deviceName;
        private String address;
        private final int rssi;

        BTDevice(String deviceName, String address, int rssi) {
            this.deviceName = deviceName;
            this.address = address;
            this.rssi = rssi;

            if(TextUtils.isEmpty(deviceName)) this.deviceName = "";
            if(TextUtils.isEmpty(address)) this.address = "";
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof BTDevice)) return false;
            return this.address.equals(((BTDevice) obj).address);
        }
    }

    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                String mac = device.getAddress();
                // The RSSI is read as a short, and Short.MIN_VALUE (-32768) marks a missing
                // reading.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                if(Utils.DEBUG) Log.d(TAG, "device = " + name + " rssi  = " + rssi);

                BTDevice btDevice = new BTDevice(name, mac, rssi);
                // contains relies on BTDevice.equals, so a device found again in the same round is
                // not added twice and triggers no second publish. Its first rssi is kept.
                if(!mDiscoveredDevices.contains(btDevice)) {
                    mDiscoveredDevices.add(btDevice);
                    updateBluetoothInformations();
                }
            } else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                if(Utils.DEBUG) Log.d(TAG, "onReceive: bluetooth state changed. New state = " + state);

                // STATE_ON re-arms the rescan for 60 seconds from now and does not start discovery
                // at once.
                if(state == BluetoothAdapter.STATE_ON) {
                    mBluetoothEnabled = true;

                    mHandler.removeMessages(MSG_SCAN);
                    Message m = mHandler.obtainMessage(MSG_SCAN);
                    mHandler.sendMessageDelayed(m, 60000);
                } else if(state == BluetoothAdapter.STATE_OFF) {
                    mBluetoothEnabled = false;
                    mDiscoveredDevices.clear();

                    mHandler.removeMessages(MSG_SCAN);
                }

                // Every state broadcast republishes, including transitional states that change
                // neither the flag nor the schedule.
                updateBluetoothInformations();
            }
        }
    };
}
