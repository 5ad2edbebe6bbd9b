package com.zenmedor.arielacore.service.sensors;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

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
 * Sensor that lets the user track the last connected hands-free (HFP, headset profile) device,
 * like A2DPSensor does for audio sinks.
 */
public class HFPSensor extends AbstractSensor implements BluetoothProfile.ServiceListener {
    private static final String TAG = Utils.makeTAG(HFPSensor.class);

    private static final int SENSOR_CLASS = 18;
    private static final String SENSOR_NAME = " HFP Sensor";
    private static final String SENSOR_ID = "_hfp";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:headset";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);

    private final BluetoothAdapter mAdapter;
    private final FusedLocationProviderClient mFusedClient;
    private BluetoothHeadset mHeadset;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) getProfileProxy();
                else if (state == BluetoothAdapter.STATE_OFF) closeProfileProxy();
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // Only settled states are reported, not CONNECTING / DISCONNECTING.
                if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED)
                    sendDeviceInformation(device, state == BluetoothProfile.STATE_CONNECTED);
            }
        }
    };

    public HFPSensor(SensorsAddon sensorsAddon) {
        super(sensorsAddon, null, Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() + SENSOR_NAME, SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if (isSensorEnabled(mContext, "setting_active_mqtt_sensors", SENSOR_CLASS)) {
            JSONArray attributes = new JSONArray();
            attributes.put("icon").put("last_device_name").put("last_device_mac")
                    .put("last_device_latitude").put("maps").put("state")
                    .put("last_seen").put("last_device_longitude");
            registerMQTTSensor(attributes);
        }
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mFusedClient = LocationServices.getFusedLocationProviderClient(mContext);
        if (mAdapter != null && mAdapter.getState() == BluetoothAdapter.STATE_ON) {
            getProfileProxy();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
    }

    public static boolean isSensorEnabled(Context context) {
        if (!isSensorEnabled(context, "setting_active_main_sensors", SENSOR_CLASS))
            return false;
        return isSensorEnabled(context, "setting_active_mqtt_sensors", SENSOR_CLASS) || isSensorEnabled(context, "setting_active_mobile_app_sensors", SENSOR_CLASS);
    }

    public static void registerMobileApi(Context context) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("icon", SENSOR_ICON).put("last_device_name", "").put("last_device_mac", "")
                    .put("last_device_latitude", "").put("maps", "").put("state", String.valueOf(false))
                    .put("last_seen", "").put("last_device_longitude", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No device class: the state is "true" / "false".
        registerMobileAPISensor(context, attributes, null, SENSOR_ICON, Utils.getTrackingName(context).toLowerCase() + SENSOR_NAME, String.valueOf(false), SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR.getSensorType(), SENSOR_ID, SENSOR_UOM);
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

    /**
     * Sends name, address, state and time at once; when location is allowed, a second update adds
     * the last known coordinates.
     */
    private void sendDeviceInformation(BluetoothDevice device, boolean state) {
        if (device == null) return;
        JSONObject attributes = new JSONObject();
        try {
            String lastSeen;
            synchronized (DATE_FORMAT) {
                lastSeen = DATE_FORMAT.format(Calendar.getInstance().getTime());
            }
            attributes.put("last_device_name", device.getName());
            attributes.put("last_device_mac", device.getAddress());
            attributes.put("state", state);
            attributes.put("last_seen", lastSeen);
            attributes.put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateSensor(attributes, SENSOR_ICON, String.valueOf(state));

        if (mFusedClient != null
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && Utils.hasAndroid10LocationPermission(mContext)) {
            mFusedClient.getLastLocation().addOnSuccessListener(location -> {
                if (location == null) return;
                try {
                    attributes.put("last_device_latitude", location.getLatitude());
                    attributes.put("last_device_longitude", location.getLongitude());
                    attributes.put("maps", "http://maps.google.com/maps?daddr=" + location.getLatitude() + "," + location.getLongitude());
                    updateSensor(attributes, SENSOR_ICON, String.valueOf(state));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void getProfileProxy() {
        if (mHeadset == null && mAdapter != null)
            mAdapter.getProfileProxy(mContext, this, BluetoothProfile.HEADSET);
    }

    private void closeProfileProxy() {
        if (mHeadset != null && mAdapter != null) {
            mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
            mHeadset = null;
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        mHeadset = (BluetoothHeadset) proxy;
        List<BluetoothDevice> devices = mHeadset.getConnectedDevices();
        if (devices != null && !devices.isEmpty()) {
            // Only the first connected device is reported.
            sendDeviceInformation(devices.get(0), true);
        } else if (Utils.DEBUG) {
            Log.d(TAG, "onServiceConnected: no HFP connected devices");
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        mHeadset = null;
    }
}
