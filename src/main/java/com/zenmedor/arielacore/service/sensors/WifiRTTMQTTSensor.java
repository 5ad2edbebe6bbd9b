/*
 * Runs Wi-Fi RTT ranging as a sensor of the sensors addon. The constructor gets the Wi-Fi and RTT
 * system services. It records whether fine location is granted, whether the device has the RTT
 * feature and whether RTT is available, then registers one receiver and starts a scan if all of
 * these hold. The receiver answers a finished scan by handing the access points that answer
 * 802.11mc to the RTT manager, and answers an RTT state change by re-reading availability and
 * scanning again. Ranging callbacks run on a single-thread executor, which cleanup shuts down
 * along with the receiver.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Scans for access points that support 802.11mc and starts Wi-Fi RTT ranging against them.
 * Ranging results are only logged.
 */

public class WifiRTTMQTTSensor extends AbstractSensor {
    private static final String TAG = Utils.makeTAG(WifiRTTMQTTSensor.class);
    private static final int SENSOR_CLASS = 20;

    /**
     * Appended directly after the lowercased tracking name in the constructor, so its leading
     * space is what separates the two parts of the name.
     */
    private static final String SENSOR_NAME = " WiFi RTT Positioning Sensor";
    private static final String SENSOR_ID = "_wifi_rtt";
    private static final String SENSOR_ICON = "mdi:bluetooth-audio";
    private static final String SENSOR_UOM = "";

    /**
     * Single worker thread on which the RTT manager delivers ranging callbacks; cleanup shuts it
     * down and sets it to null.
     */
    private ExecutorService mExecutor = null;
    private RttRangingResultCallback mRttRangingResultCallback;
    private WifiScanReceiver mWifiScanReceiver;
    /**
     * Re-read on every isReady call; handleScanResults reads this cached value rather than asking
     * the system.
     */
    private boolean mLocationPermissionApproved = false;
    private  WifiManager mWifiManager;
    private  WifiRttManager mWifiRttManager;
    private boolean mHasWifiRTT = false;
    /**
     * RTT availability as last read from the manager, in the constructor and on each RTT
     * state-change broadcast; stays false if the RTT service lookup returned null.
     */
    private boolean mWiFiRTTEnabled = false;

    public WifiRTTMQTTSensor(SensorsAddon sensorsAddon) {

        super(sensorsAddon,
                SensorsAddon.DEVICE_CLASSES.DEVICE_CLASS_ILLUMINANCE,
                Utils.getTrackingName(sensorsAddon.getContext()).toLowerCase() +
                        SENSOR_NAME,
                SensorsAddon.SENSOR_TYPES.ATTR_SENSOR_TYPE_SENSOR,
                SENSOR_ID,
                SENSOR_UOM,
                SENSOR_CLASS);


        // Both services are taken from the application context rather than the addon's context.
        mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiRttManager = (WifiRttManager) mContext.getApplicationContext().getSystemService(Context.WIFI_RTT_RANGING_SERVICE);

        mExecutor = Executors.newSingleThreadExecutor();
        mRttRangingResultCallback = new RttRangingResultCallback();
        mLocationPermissionApproved = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
        mHasWifiRTT = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);

        if (mWifiRttManager != null) {
            mWiFiRTTEnabled = mWifiRttManager.isAvailable();
        } else {
            Log.e(TAG, "onCreate: null mWifiRttManager" );
        }
        if (Utils.DEBUG) {
            Log.d(TAG, "onCreate: has location = " + mLocationPermissionApproved + " hasRTT = " + mHasWifiRTT + " wifirttEnabled = " + mWiFiRTTEnabled);
        }
        // One receiver serves both broadcasts, and onReceive tells them apart by action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED);

        mWifiScanReceiver = new WifiScanReceiver();
        mContext.registerReceiver(mWifiScanReceiver,filter);
        // If not ready now, no scan is started here, and ranging waits for an RTT state-change
        // broadcast after which isReady returns true.
        if (isReady()) {
            mWifiManager.startScan();
        }
    }

    @Override
    public void cleanup() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged instead of propagated.
        if (mWifiScanReceiver != null) {
            try {
                mContext.unregisterReceiver(mWifiScanReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString() );
            }
        }
        if (mExecutor != null) {
            // shutdown lets already queued callbacks finish but accepts no new tasks.
            mExecutor.shutdown();
            mExecutor = null;
        }
    }
    /**
     * Reports true only when fine location is granted, both managers exist, RTT is available and
     * the device has the RTT feature; the negated OR below is the AND of those five conditions.
     */
    private boolean isReady() {
        // Re-checked on each call so that a permission granted after construction is picked up.
        mLocationPermissionApproved = ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;

        return !(!mLocationPermissionApproved ||
                mWifiManager == null ||
                mWifiRttManager == null ||
                !mWiFiRTTEnabled ||
                !mHasWifiRTT);

    }

    // get access points that support 802.11mc which could be used for RTT range measurements
    private List<ScanResult> find80211mcSupportedAccessPoints(final List<ScanResult> scanResults) {
        // Keeps scan order and stops once the list holds RangingRequest.getMaxPeers() entries. If
        // that limit were 2 and the scan gave A (mc), B (not mc), C (mc) and D (mc), the result is
        // A and C, and D is never looked at.
        final List<ScanResult> filtered = new ArrayList<>();
        for (ScanResult scanResult : scanResults) {
            if (scanResult.is80211mcResponder()) {
                filtered.add(scanResult);
            }
            // Checked after each add, so the list never grows past the peer limit.
            if (filtered.size() >= RangingRequest.getMaxPeers()) {
                break;
            }
        }
        return filtered;
    }
    private void handleScanResults() {
        List<ScanResult> scanResultsList = mWifiManager.getScanResults();
        if (scanResultsList == null) {
            Log.e(TAG, "handleScanResults: no results");
            return;
        }
        // Uses the flag cached by the last isReady call; the direct system check comes later, just
        // before ranging.
        if (!mLocationPermissionApproved) {
            Log.e(TAG, "handleScanResults: location is not approved");
            return;
        }
        List<ScanResult> rttCapableAps = new ArrayList<>(find80211mcSupportedAccessPoints(scanResultsList));
        if (Utils.DEBUG) {
            Log.d(TAG, "handleScanResults: rtt networks found = " + rttCapableAps.size() );
        }
        if (rttCapableAps.size() > 0) {
            RangingRequest.Builder builder = new RangingRequest.Builder();
            for (ScanResult scanResult : rttCapableAps) {
                builder.addAccessPoint(scanResult);
            }
            // Asked again right before startRanging, which needs fine location; if the permission
            // is missing, the method returns without logging.
            if (mContext.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (Utils.DEBUG) {
                Log.d(TAG, "handleScanResults: starting ranging");
            }
            // Results and failures arrive in mRttRangingResultCallback on mExecutor.
            mWifiRttManager.startRanging(builder.build(), mExecutor, mRttRangingResultCallback);
        } else {
            Log.e(TAG, "handleScanResults: no RTT capabable networks found");
        }
    }

    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent" );
                return;
            }
            String action = intent.getAction();
            if (Utils.DEBUG) Log.d( TAG, "onReceive: action = " + action);

            switch (action) {
                case WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED:
                    mWiFiRTTEnabled = mWifiRttManager.isAvailable();
                    if (Utils.DEBUG)
                        Log.d(TAG, "onReceive: RTT state changed. Ready = " + isReady() );

                    // Each RTT state change that leaves every readiness condition true requests a
                    // new scan, whose results come back as SCAN_RESULTS_AVAILABLE_ACTION.
                    if (isReady()) {
                        mWifiManager.startScan();
                    }
                    break;
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // Ranging is started once per scan-results broadcast and does not itself
                    // request another scan.
                    handleScanResults();
                    break;
            }
        }
    }

    private class RttRangingResultCallback extends RangingResultCallback{
        @Override
        public void onRangingFailure(int i) {
            Log.e(TAG, "onRangingFailure() code: " + i);
        }

        @Override
        public void onRangingResults(List<RangingResult> list) {
            if (Utils.DEBUG) Log.d(TAG, "onRangingResults(): " + list);
        }
    }
}
