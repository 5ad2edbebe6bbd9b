/*
 * Reports this device's position and battery level to Home Assistant, placing it by the Wi-Fi zone
 * it is connected to rather than by GPS. The constructor reads the current battery level and
 * registers a receiver for battery and connectivity broadcasts, and cleanup unregisters it.
 * Battery changes, connectivity changes and entity availability all lead to sendTrackingState.
 * That method resolves the zone, takes coordinates from the zone entity or from cached home
 * coordinates, and sends them through a device tracker request, a mobile app location update, or
 * both, depending on two settings. A battery-only event is dropped when the level equals the one
 * recorded at the last successful send.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.api.requests.DeviceTrackerRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;

/**
 * Device tracking using Wifi home SSID and battery status
 */

public class HassDeviceTrackerWiFi extends AbstractAddon {
    private static final String TAG = Utils.makeTAG(HassDeviceTrackerWiFi.class);

    private static final String LATITUDE_STR = "latitude";
    private static final String LONGITUDE_STR = "longitude";
    /**
     * Entity id of the home zone; only this zone's coordinates are cached in shared values, and
     * only this zone gets them back from the cache.
     */
    private static final String HOME_ENTITY = "zone.home";

    /**
     * Latest battery percentage, seeded in the constructor and overwritten on each battery
     * broadcast; sendTrackingState reads it as the level to report.
     */
    private int mBatteryLevel;
    private BatteryStatusReceiver mReceiver;
    /**
     * Battery level recorded at the last send that reported success; a battery-only event carrying
     * the same level is skipped.
     */
    private int mLastBatteryLevel;

    /**
     * Turns the two registered broadcasts into sendTrackingState calls, with a forced send only
     * for connectivity changes.
     */
    private class BatteryStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
            {
                Log.e(TAG, "onReceive: null intent");
                return;
            }
            String action = intent.getAction();
            if (Utils.DEBUG)
                Log.d(TAG, "BatteryStatusReceiver intent = " + action);

            if (TextUtils.isEmpty(action))
                return;

            switch (action)
            {
                case Intent.ACTION_BATTERY_CHANGED:
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    // Level over scale gives a fraction that is turned into a rounded percentage,
                    // e.g. level 37 with scale 50 gives 0.74 and then 74.
                    float batteryPct = level / (float)scale;
                    mBatteryLevel = Math.round(100 * batteryPct);

                    // Not forced, because a battery broadcast with an unchanged level adds nothing
                    // worth sending.
                    sendTrackingState(false);
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // A connectivity change can mean a different zone, so it always sends whatever
                    // the battery level.
                    sendTrackingState(true);
                    break;
                default:
                    Log.e(TAG, "onReceive: unhandled action = " + action);
                    break;
            }
        }

    }

    public HassDeviceTrackerWiFi(ArielaStateMachine service) {
        super(service);

        Context context = mService.getContext();
        // Gives the level a value before the first broadcast arrives; battery-changed is a sticky
        // broadcast, so registering usually delivers the current state right away as well.
        mBatteryLevel = Utils.getDeviceBattery(context);
        mReceiver = new BatteryStatusReceiver();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver stays registered from construction until cleanup.
        mService.getContext().registerReceiver(mReceiver, intentfilter);
    }

    /**
     * Factory guard: wear builds are always refused, otherwise the tracking setting decides.
     */
    public static boolean canCreate(Context context) {

        if (Utils.getWearBuild(context)) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }
        return Utils.isTrackingEnabled(context);
    }

    @Override
    public void cleanup() {
        if (Utils.DEBUG)
            Log.d(TAG, "cleanup: called");
        if (mReceiver != null) {
            // Unregistering a receiver that is no longer registered throws
            // IllegalArgumentException, for example when cleanup runs twice; it is logged and
            // ignored.
            try {
                mService.getContext().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    @Override
    public void onEntitiesAvailable() {

        // Zone lookups need loaded entities, so the first send is forced once they are available.
        sendTrackingState(true);
    }

    @Override
    public void onEntityUpdated(String entityID) {

    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public void onActionsExecuteFinished() {

    }

    @Override
    public void onWebsocketConnected() {

    }

    @Override
    public void onWebsocketDisconnected() {

    }

    /*
    * Contact hass with tracking state info
    */
    private void sendTrackingState(boolean bSend) {

        // bSend forces a send; when false, the call returns without sending if the battery level
        // equals mLastBatteryLevel.
        if (Utils.DEBUG)
            Log.d(TAG, "sendTrackingState: called");

        String device = Utils.getTrackingName(mService.getContext());
        // Accuracy is a fixed 100, and the coordinates stay 0,0 when no zone is resolved.
        float gpsAccuracy = 100;
        double latitude = 0;
        double longitude = 0;
        int battery = mBatteryLevel;

        // Zone lookup by Wi-Fi connection comes first; lookup by IP runs only when that returns an
        // empty zone.
        String zoneDetected = Utils.getWifiConnectionZone(mService.getContext());
        if (TextUtils.isEmpty(zoneDetected))
            zoneDetected = Utils.getWifiConnectionZoneByIP(mService.getContext());
        if (Utils.DEBUG)
            Log.d(TAG, "isWifiHomeConnection: zoneDetected = " + zoneDetected);

        // device is connected to a wifi zone
        if (!TextUtils.isEmpty(zoneDetected)) {
            if (Utils.DEBUG)
                Log.d(TAG, "isWifiHomeConnection: device is connected to home wifi");

            Entity entity = mService.getEntityByID(zoneDetected);
            // Both coordinate keys must be present; if either value is not a Double, the cast
            // throws, any coordinate read before it is kept, and the other stays 0.
            if (entity != null && entity.attributes != null && entity.attributes.has(LATITUDE_STR) && entity.attributes.has(LONGITUDE_STR)) {
                try {
                    latitude = (double) entity.attributes.get(LATITUDE_STR);
                    longitude = (double) entity.attributes.get(LONGITUDE_STR);
                } catch (Exception e) {
                    Log.e(TAG, "isWifiHomeConnection: exception = " + e.toString());
                }

                // every zone reports its coordinates; only the home zone's are stored
                if (latitude != 0 && longitude != 0 && HOME_ENTITY.equals(zoneDetected)) {
                    // The cache is written only when both coordinates are non-zero, so a failed
                    // read never overwrites stored home coordinates with zeros.
                    Utils.setSharedValue(mService.getContext(), "VALUE_CONFIG_HOME_LAT", String.valueOf(latitude));
                    Utils.setSharedValue(mService.getContext(), "VALUE_CONFIG_HOME_LONG", String.valueOf(longitude));
                }
            } else {
                Log.e(TAG, "sendTrackingState: failed to retrieve zone = " + zoneDetected);
                if (HOME_ENTITY.equals(zoneDetected)) {
                    // When the home zone entity is not available, the cached coordinates are used;
                    // the stored default "0.0" parses to 0 if nothing was cached, and other zones
                    // stay at 0,0.
                    latitude = Double.parseDouble(Utils.getSharedStringValue(mService.getContext(), "VALUE_CONFIG_HOME_LAT", String.valueOf(0.0)));
                    longitude = Double.parseDouble(Utils.getSharedStringValue(mService.getContext(), "VALUE_CONFIG_HOME_LONG", String.valueOf(0.0)));
                }
            }
        }

        if (Utils.DEBUG)
            Log.d(TAG, "sendTrackingState : device id = " + device + " lat = " + latitude + " lon = " + longitude + " battery = " + battery + " device Name = " + device);

        boolean ret = false;
        // Example: after a successful send at 74, a battery broadcast at 74 is skipped and one at
        // 73 is sent; connectivity and entity events skip this check.
        if (!bSend && mLastBatteryLevel == battery) {
            Log.e(TAG, "sendTrackingState: no need to update anything");
        } else {
            // The two reporting channels have independent settings and may both run in one call.
            if (Utils.getSharedBooleanValue(getContext(), "setting_device_tracker_see", false)) {
                // send tracking request
                String deviceId = Utils.getTrackingName(mService.getContext());
                DeviceTrackerRequest request = new DeviceTrackerRequest(deviceId, latitude, longitude, Math.round(gpsAccuracy), battery, "", device, "router");
                ret = mService.send(request, null);
            } else {
                Log.e(TAG, "sendTrackingState: device tracker see not enabled");
            }

            if (Utils.getSharedBooleanValue(getContext(), "setting_device_tracker_mobile_app", false)) {
                // The mobile app path sets ret to true without checking a result, which also
                // replaces a false from the tracker request above.
                ret = true;
                Utils.updateMobileAppLocation(getContext(), latitude, longitude, Math.round(gpsAccuracy), battery);
            } else {
                Log.e(TAG, "sendTrackingState: device tracker mobile app not enabled");
            }

            if (ret) {
                // The level is recorded only on success, so the next battery event retries after a
                // failed send.
                mLastBatteryLevel = battery;
            }
        }

        if (Utils.DEBUG)
            Log.d(TAG, "sendTrackingState: sending device tracking request. Ret = " + ret);
    }

}
