/*
 * Reports the device's position and battery level to the server. Fixes arrive from a
 * fused-location callback and from location broadcasts parsed by updateFromIntent, while battery
 * changes come from a broadcast receiver; all three update shared fields and call
 * sendTrackingState. That method filters by accuracy and distance and may substitute the home zone
 * position when a Wi-Fi zone is detected. It can also fall back to the device_tracker entity's
 * position and skips unchanged values. Finally it sends a DeviceTrackerRequest and/or updates the
 * mobile-app location. Location updates start on websocket connect, or at construction when
 * already authenticated, and stop on disconnect and cleanup.
 */
package com.zenmedor.arielacore.service.addons;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.zenmedor.arielacore.api.requests.DeviceTrackerRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaStateMachine;

public class HassDeviceTracker extends AbstractAddon
{
    private static final String TAG = Utils.makeTAG(HassDeviceTracker.class);
    private FusedLocationProviderClient mFusedclient;
    /**
     * True once enableLocationUpdates has registered both the callback and the PendingIntent; used
     * to drop the previous subscription before re-subscribing.
     */
    private boolean mLocationSubscribed;
    private float mGPSAccuracy;
    private double mGPSLatitude;
    private double mGPSLongitude;
    /**
     * -1 means nothing has been reported yet, which makes calculateGPSDistance return -1 and skips
     * the distance filter for the first report. The last-reported values are set only after a
     * successful send or mobile-app update.
     */
    private double mLastGPSLatitude = -1;
    private double mLastGPSLongitude = -1;
    /**
     * Held as a double and compared with the int battery level in sendTrackingState; starts at 0.
     */
    private double mLastBatteryLevel;

    private int mBatteryLevel;

    private BatteryStatusReceiver mReceiver = new BatteryStatusReceiver();

    public static final String ACTION_LOCATION_UPDATE = "com.zenmedor.arielacore.location.update";

    public HassDeviceTracker(ArielaStateMachine service)
    {
        super(service);

        // Seeds the battery level before any battery broadcast arrives.
        mBatteryLevel = Utils.getDeviceBattery(mService.getContext());
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering also delivers the current
        // value to BatteryStatusReceiver; cleanup unregisters it.
        mService.getContext().registerReceiver(mReceiver, ifilter);

        mFusedclient = LocationServices.getFusedLocationProviderClient(mService.getContext());
        // When already authenticated, starts updates right away, posted to the main looper just as
        // onWebsocketConnected does.
        if (mService.getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
            new Handler(Looper.getMainLooper()).post(() -> enableLocationUpdates(true));
        }
    }

    /**
     * Besides deciding creation, cancels PendingIntent location updates when tracking is disabled,
     * since such a subscription keeps delivering broadcasts on its own. This works only because
     * getPendingIntent returns an intent matching the one used to subscribe.
     */
    public static boolean canCreate(Context context)
    {
        boolean wearBuild = Utils.getWearBuild(context);
        if (wearBuild) {
            Log.e(TAG, "canCreate: wear app not supported");
            return false;
        }

        boolean trackingEnabled = Utils.isTrackingEnabled(context);
        if (!trackingEnabled) {
            FusedLocationProviderClient mFusedclient = LocationServices.getFusedLocationProviderClient(context);
            if (mFusedclient != null) {
                mFusedclient.removeLocationUpdates(getPendingIntent(context));
            }
        }

        return trackingEnabled;
    }

    private static PendingIntent getPendingIntent(Context context)
    {
        // An explicit component, a fixed action, request code 0 and FLAG_UPDATE_CURRENT make every
        // call produce a matching PendingIntent. That is what lets removeLocationUpdates cancel a
        // subscription made by an earlier call.
        Intent locationIntent = new Intent();
        locationIntent.setComponent(new ComponentName(context, "com.zenmedor.ariela.service.receivers.BootReceiver"));
        locationIntent.setAction(ACTION_LOCATION_UPDATE);

        return PendingIntent.getBroadcast(context, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public String getTAG()
    {
        return TAG;
    }

    @Override
    public void onWebsocketConnected()
    {
        // start location updates on the main thread
        new Handler(Looper.getMainLooper()).post(() -> enableLocationUpdates(true));
    }

    @Override
    public void onWebsocketDisconnected()
    {
        // Stops the in-process location callback when the connection drops.
        enableLocationUpdates(false);
    }

    @Override
    public void onEntityUpdated(String entity)
    {
        // do nothing here
    }

    @Override
    public void onEntitiesAvailable()
    {
        // Re-runs the report once entities exist, so the zone and device_tracker entity lookups in
        // sendTrackingState can resolve.
        sendTrackingState(false);
    }

    @Override
    public void onActionsExecuteFinished()
    {
        // do nothing here
    }

    @Override
    public void cleanup()
    {
        if (Utils.DEBUG) {
            Log.d(TAG, "cleanup: called");
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets location updates still be disabled below.
        if (mReceiver != null) {
            try {
                mService.getContext().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + iae.toString());
            }
        }

        enableLocationUpdates(false);
    }


    private class BatteryStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Utils.DEBUG) {
                Log.d(TAG, "BatteryStatusReceiver intent = " + intent);
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Percentage from level and scale, rounded: level 45 with scale 50 gives 0.9, then
                // 90.
                float batteryPct = level / (float) scale;
                mBatteryLevel = Math.round(batteryPct * 100);

                // Not forced, so an unchanged battery level and position produce no send.
                sendTrackingState(false);
            }
        }
    }

    /**
     * Builds one report from the latest fix and battery level and sends it only if it passes every
     * filter; force bypasses only the unchanged-value check.
     */
    private void sendTrackingState(boolean force)
    {
        if (Utils.DEBUG) {
            Log.d(TAG, "sendTrackingState: called");
        }
        // Works on local copies, so the zone and entity substitutions below never overwrite the
        // stored fix.
        double gpsLatitude = mGPSLatitude;
        double gpsLongitude = mGPSLongitude;
        int gpsAccuracy = Math.round(mGPSAccuracy);
        int batteryLevel = mBatteryLevel;

        // A filter of 0 disables the check, and the rounded accuracy is compared. With a filter of
        // 50, accuracy 49.6 rounds to 50 and is dropped, while 49.4 rounds to 49 and passes.
        int accuracyFilter = Utils.getSharedIntValue(mService.getContext(), "setting_device_tracker_accuracy", 0);
        if (accuracyFilter != 0 && gpsAccuracy >= accuracyFilter) {
            Log.e(TAG, "sendTrackingState: ignore update. Accuracy = " + gpsAccuracy + " set accuracy = " + accuracyFilter);
            return;
        }

        int distanceFilter = Utils.getSharedIntValue(mService.getContext(), "setting_device_tracker_distance", 0);
        // Distance is measured from the last reported point using the raw GPS position, before any
        // zone substitution. With a 100 m filter, a 40 m move is dropped; because the reference
        // moves only on success, small moves add up until they pass. Battery-triggered calls with
        // an unchanged position measure 0 m here.
        float distance = calculateGPSDistance(gpsLatitude, gpsLongitude);
        if (distanceFilter != 0 && distance != -1 && distance < distanceFilter) {
            Log.e(TAG, "sendTrackingState: ignore update. distance = " + distance + " set distance = " + distanceFilter + " new lat = " + gpsLatitude + " new Long = " + gpsLongitude + " old lat = " + mLastGPSLatitude + " old long = " + mLastGPSLongitude);
            return;
        }

        // When zones are not ignored, tries Wi-Fi zone detection first and falls back to detection
        // by IP when that yields nothing.
        boolean ignoreZones = Utils.getSharedBooleanValue(mService.getContext(), "setting_device_tracker_ignore_wifi", false);
        String zoneDetected = "";
        if (!ignoreZones) {
            zoneDetected = Utils.getWifiConnectionZone(mService.getContext());
            if (TextUtils.isEmpty(zoneDetected)) {
                zoneDetected = Utils.getWifiConnectionZoneByIP(mService.getContext());
            }
        }
        if (Utils.DEBUG) {
            Log.d(TAG, "sendTrackingState: zoneDetected = " + zoneDetected + " ignoreZones = " + ignoreZones);
        }

        if (!TextUtils.isEmpty(zoneDetected)) {
            // first retrieve the detected zone entity
            if (Utils.DEBUG) {
                Log.d(TAG, "sendTrackingState: device is connected to assigned zone = " + zoneDetected);
            }
            Entity zone = mService.getEntityByID(zoneDetected);
            if (zone != null && zone.attributes != null && zone.attributes.has("latitude") && zone.attributes.has("longitude")) {
                double zoneLatitude = 0;
                double zoneLongitude = 0;
                try {
                    // Casting a non-double attribute throws; the catch leaves both values at 0, so
                    // the GPS coordinates are kept.
                    zoneLatitude = (double) zone.attributes.get("latitude");
                    zoneLongitude = (double) zone.attributes.get("longitude");
                } catch (Exception e) {
                    Log.e(TAG, "sendTrackingState: exception = " + e.toString());
                }
                // Only zone.home replaces the coordinates, and its position is cached in shared
                // settings for when the entity cannot be loaded. Any other detected zone leaves
                // the GPS position as it is.
                if (zoneLatitude != 0 && zoneLongitude != 0 && "zone.home".equals(zoneDetected)) {
                    Utils.setSharedValue(mService.getContext(), "VALUE_CONFIG_HOME_LAT", String.valueOf(zoneLatitude));
                    Utils.setSharedValue(mService.getContext(), "VALUE_CONFIG_HOME_LONG", String.valueOf(zoneLongitude));

                    gpsLongitude = zoneLongitude;
                    gpsLatitude = zoneLatitude;
                }
            } else {
                Log.e(TAG, "sendTrackingState: failed to retrieve home entity");
                if ("zone.home".equals(zoneDetected)) {
                    // retrieve home latitude & longitude
                    String home_latitude = Utils.getSharedStringValue(mService.getContext(), "VALUE_CONFIG_HOME_LAT", String.valueOf(gpsLatitude));
                    gpsLatitude = Double.valueOf(home_latitude);

                    String home_longitude = Utils.getSharedStringValue(mService.getContext(), "VALUE_CONFIG_HOME_LONG", String.valueOf(gpsLongitude));
                    gpsLongitude = Double.valueOf(home_longitude);
                }
            }
        }

        boolean deviceTrackerSee = Utils.getSharedBooleanValue(getContext(), "setting_device_tracker_see", false);
        // When either coordinate is 0, takes the position from device_tracker.<lowercased tracking
        // name>. Any exception, such as a non-double attribute, is logged and the coordinates are
        // left as they were.
        if (deviceTrackerSee && (gpsLatitude == 0 || gpsLongitude == 0)) {
            try {
                String trackingName = Utils.getTrackingName(mService.getContext());
                Entity sensor = mService.getEntityByID("device_tracker." + trackingName.toLowerCase());
                if (sensor != null && sensor.attributes != null && sensor.attributes.has("latitude") && sensor.attributes.has("longitude")) {
                    gpsLatitude = (double) sensor.attributes.get("latitude");
                    gpsLongitude = (double) sensor.attributes.get("longitude");
                } else {
                    Log.e(TAG, "sendTrackingState: failed to retrieve device with id = " + trackingName);
                }
            } catch (Exception e) {
                Log.e(TAG, "sendTrackingState: exception = " + e.toString());
            }
        }
        String trackingName = Utils.getTrackingName(mService.getContext());

        if (Utils.DEBUG) {
            Log.d(TAG, "sendTrackingState : device id = " + trackingName + " lat = " + Double.toString(gpsLatitude) + " lon = " + Double.toString(gpsLongitude) + " battery = " + batteryLevel + " accuracy = " + gpsAccuracy + " device Name = " + trackingName);
        }

        // Only the case where both coordinates are 0 counts as having no position.
        if (gpsLatitude == 0 && gpsLongitude == 0) {
            Log.e(TAG, "sendTrackingState: failed to send device tracking request");
            return;
        }

        // Skips a report identical to the last one; updateFromIntent forces it through.
        if (!force && mLastGPSLatitude == gpsLatitude && mLastGPSLongitude == gpsLongitude && mLastBatteryLevel == batteryLevel) {
            Log.e(TAG, "sendTrackingState: no need to update anything");
            return;
        }

        // Becomes true when the DeviceTrackerRequest send succeeds. The mobile-app path sets it to
        // true whenever that setting is on, regardless of the send.
        boolean result = false;

        // check if we should send the update to device_tracker component
        if (Utils.getSharedBooleanValue(getContext(), "setting_device_tracker_see", false)) {
            trackingName = Utils.getTrackingName(mService.getContext());
            result = mService.send(new DeviceTrackerRequest(trackingName, gpsLatitude, gpsLongitude, gpsAccuracy, batteryLevel, "", trackingName), null);
        } else {
            Log.e(TAG, "sendTrackingState: device tracker see not enabled");
        }
        // check if we should send the update to mobile app as a location
        if (Utils.getSharedBooleanValue(getContext(), "setting_device_tracker_mobile_app", false)) {
            result = true;
            Utils.updateMobileAppLocation(getContext(), gpsLatitude, gpsLongitude, gpsAccuracy, batteryLevel);
        } else {
            Log.e(TAG, "sendTrackingState: device tracker mobile app not enabled");
        }

        if (Utils.DEBUG) {
            Log.d(TAG, "sendTrackingState: sending device tracking request. Ret = " + result);
        }

        // Recording only on success keeps a failed report from becoming the reference for the
        // distance and duplicate checks, so the next call tries again.
        if (result) {
            mLastGPSLatitude = gpsLatitude;
            mLastGPSLongitude = gpsLongitude;
            mLastBatteryLevel = batteryLevel;
        }
    }

    /**
     * Returns metres from the last reported point via Location.distanceBetween, or -1 before the
     * first report.
     */
    private float calculateGPSDistance(double newLat, double newLong)
    {
        if (mLastGPSLatitude == -1 && mLastGPSLongitude == -1) {
            return -1;
        }

        float[] distance = new float[1];

        Location.distanceBetween(mLastGPSLatitude, mLastGPSLongitude, newLat, newLong, distance);

        return distance[0];
    }

    /**
     * Starting needs tracking enabled and location permission. It then replaces any previous
     * subscription and registers both a main-looper callback and a broadcast PendingIntent;
     * stopping removes the callback.
     */
    private void enableLocationUpdates(boolean enable)
    {
        if (enable) {
            if (!Utils.isTrackingEnabled(mService.getContext())) {
                Log.e(TAG, "startLocationUpdates: tracking not enabled");
                return;
            }

            // Without full permission, drops the PendingIntent subscription and still reports,
            // using zone, cached or entity coordinates.
            if (!Utils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, mService.getContext()) || !Utils.hasAndroid10LocationPermission(mService.getContext()) ||
                !Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, mService.getContext())) {
                Log.e(TAG, "startLocationUpdates: location permission not allowed");
                if (mLocationSubscribed) {
                    mFusedclient.removeLocationUpdates(getPendingIntent(mService.getContext()));
                    mLocationSubscribed = false;
                }

                // send the state anyway without the location
                sendTrackingState(false);
                return;
            }

            // Returns early only when neither fine nor coarse location is granted.
            if (ActivityCompat.checkSelfPermission(mService.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mService.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                Log.e(TAG, "startLocationUpdates: location permission not granted");
                return;
            }

            // Removes the old PendingIntent subscription so the new interval and priority replace
            // it rather than adding a second one.
            if (mLocationSubscribed) {
                mFusedclient.removeLocationUpdates(getPendingIntent(mService.getContext()));
                mLocationSubscribed = false;
            }

            int trackingPeriod = Utils.getTrackingPeriod(mService.getContext());
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(trackingPeriod);
            // The fastest interval keeps deliveries to at most one per 60 seconds, however often
            // other clients request fixes.
            locationRequest.setFastestInterval(60000);
            locationRequest.setPriority(Utils.getTrackingPriority(mService.getContext()));

            // Two delivery paths: the callback while this object is alive, and a broadcast
            // carrying a LocationResult that updateFromIntent can parse.
            mFusedclient.requestLocationUpdates(locationRequest, mFusedLocationCallback, Looper.getMainLooper());
            mFusedclient.requestLocationUpdates(locationRequest, getPendingIntent(mService.getContext()));
            mLocationSubscribed = true;
        } else {
            if (mLocationSubscribed) {
                if (mFusedclient != null) {
                    mFusedclient.removeLocationUpdates(mFusedLocationCallback);
                }

                mLocationSubscribed = false;
            }
        }
    }

    /**
     * Stores the newest fix and reports it unforced, so duplicate positions with an unchanged
     * battery level are skipped.
     */
    private LocationCallback mFusedLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            Location location = locationResult.getLastLocation();
            if (location != null) {
                mGPSLatitude = location.getLatitude();
                mGPSLongitude = location.getLongitude();
                mGPSAccuracy = location.getAccuracy();

                sendTrackingState(false);
            }
        }
    };

    /**
     * Reads the last location from a location broadcast, stores it, and reports with force set so
     * the duplicate check cannot drop it.
     */
    public void updateFromIntent(Intent intent)
    {
        // this will extract location from the intent using API provided utility
        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            if (result == null) {
                Log.e(TAG, "updateFromIntent: failed to extract result from intent");
                return;
            }

            Location location = result.getLastLocation();
            if (location != null) {
                mGPSLatitude = location.getLatitude();
                mGPSLongitude = location.getLongitude();
                mGPSAccuracy = location.getAccuracy();

                if (Utils.DEBUG) {
                    Log.d(TAG, "updateFromIntent: sending new GPS coordinates");
                }

                if (Utils.DEBUG) {
                    Log.d(TAG, "updateFromIntent : lat = " + mGPSLatitude + " lon = " + mGPSLongitude);
                }
                sendTrackingState(true);
            } else {
                Log.e(TAG, "updateFromIntent: null location");
            }
        } else {
            Log.e(TAG, "updateFromIntent: no location in the intent");
        }
    }
}
