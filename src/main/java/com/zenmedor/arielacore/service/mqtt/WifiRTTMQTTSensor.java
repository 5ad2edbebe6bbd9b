/*
 * Measures distance to nearby Wi-Fi access points with round-trip-time ranging and logs the
 * outcome. The constructor gets the Wi-Fi and RTT system services, caches permission and
 * capability flags, and registers a receiver for scan-result and RTT-state broadcasts. It then
 * requests a scan if everything is ready. Each scan-results broadcast selects 802.11mc responders,
 * up to the platform's peer limit, and starts ranging on a single-thread executor. The inner
 * callback receives results and failures and only logs them. The receiver and executor stay live
 * until cleanup unregisters and shuts them down.
 */
package com.zenmedor.arielacore.service.mqtt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.addons.MQTTAddon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RequiresApi(api = Build.VERSION_CODES.P)
public class WifiRTTMQTTSensor extends AbstractMqttSensor {
    private static final String TAG = Utils.makeTAG(WifiRTTMQTTSensor.class);

    /**
     * Runs the ranging callbacks. Set to null by cleanup.
     */
    private ExecutorService mExecutor = null;
    private WifiManager mWifiManager = null;
    private WifiScanReceiver mWifiScanReceiver;
    private WifiRttManager mWifiRttManager;
    private RttRangingResultCallback mRttRangingResultCallback;
    /**
     * Refreshed on every isReady call. handleScanResults reads this cached value, so it reflects
     * the most recent isReady check.
     */
    private boolean mLocationPermissionApproved = false;
    private boolean mHasWifiRTT = false;
    /**
     * Set from isAvailable at construction and on each RTT state broadcast. It stays false when
     * the RTT service is null.
     */
    private boolean mWiFiRTTEnabled = false;


    public WifiRTTMQTTSensor(MQTTAddon addon) {
        super(addon);
        mExecutor = Executors.newSingleThreadExecutor();
        mWifiManager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiRttManager = (WifiRttManager)mContext.getApplicationContext().getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        mRttRangingResultCallback = new RttRangingResultCallback();
        mLocationPermissionApproved = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        mHasWifiRTT = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT);
        if (mWifiRttManager != null) {
            mWiFiRTTEnabled = mWifiRttManager.isAvailable();
        } else {
            Log.e(TAG, "onCreate: null mWifiRttManager");
        }
        Log.d(TAG, "onCreate: has location = "+mLocationPermissionApproved + " hasRTT = " + mHasWifiRTT + " wifirttEnabled = " + mWiFiRTTEnabled);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED);
        // Register a broadcast receiver to listen to scan results and RTT state changes
        mWifiScanReceiver = new WifiScanReceiver();
        // The receiver stays registered on this context until cleanup unregisters it.
        mContext.registerReceiver(mWifiScanReceiver, filter);
        // If any condition fails, no scan starts here. Ranging then waits for an RTT state
        // broadcast that makes isReady true.
        if (isReady()) {
            mWifiManager.startScan();
        }
    }

    @Override
    public void cleanup() {
        if (mWifiScanReceiver != null) {
            try {
                mContext.unregisterReceiver(mWifiScanReceiver);
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + ex.toString());
            }
        }
        if (mExecutor != null) {
            // After shutdown the executor accepts no new ranging callbacks. Nulling the field
            // makes a repeated cleanup skip this block.
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    private boolean isReady() {
        // Re-reads the permission on each call so a grant made after construction is picked up.
        mLocationPermissionApproved = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Example: permission granted, both services present and the feature present, but RTT
        // currently unavailable, gives false.
        return mLocationPermissionApproved && mWifiManager != null && mWifiRttManager != null && mWiFiRTTEnabled && mHasWifiRTT;
    }

    @TargetApi(Build.VERSION_CODES.P)
    private List<android.net.wifi.ScanResult> find80211mcSupportedAccessPoints(
            @NonNull List<android.net.wifi.ScanResult> scanResults) {
        List<android.net.wifi.ScanResult> rttAps = new ArrayList<>();

        for (android.net.wifi.ScanResult scanResult : scanResults) {
            // Only access points that advertise 802.11mc responder support can be ranged.
            if (scanResult.is80211mcResponder()) {
                rttAps.add(scanResult);
            }
            // Checked after each add, so the list stops at exactly the peer limit. If the limit
            // were 10 and 15 responders were seen, the first 10 in scan order would be kept.
            if (rttAps.size() >= RangingRequest.getMaxPeers()) {
                break;
            }
        }

        return rttAps;
    }

    private void handleScanResults() {
        // Returns the most recent scan's results. A null list is logged and nothing else happens.
        List<android.net.wifi.ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults != null) {
            if (mLocationPermissionApproved) {
                ArrayList<android.net.wifi.ScanResult> rttScanResults = new ArrayList<android.net.wifi.ScanResult>(find80211mcSupportedAccessPoints(scanResults));
                Log.d(TAG, "handleScanResults: rtt networks found = " + rttScanResults.size());
                if (rttScanResults.size() > 0) {
                    RangingRequest.Builder builder = new RangingRequest.Builder();
                    for (android.net.wifi.ScanResult scanResult : rttScanResults) {
                        builder.addAccessPoint(scanResult);
                    }
                    // Permission is checked again right at the call because startRanging needs
                    // fine location. If it has been revoked, ranging is skipped without a log
                    // entry.
                    if (mWifiRttManager != null && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "handleScanResults: starting ranging");
                        // Returns at once. The outcome arrives later on mExecutor through
                        // mRttRangingResultCallback.
                        mWifiRttManager.startRanging(builder.build(), mExecutor, mRttRangingResultCallback);
                    }
                } else {
                    Log.e(TAG, "handleScanResults: no RTT capabable networks found");
                }
            } else {
                Log.e(TAG, "handleScanResults: location is not approved");
            }
        } else {
            Log.e(TAG, "handleScanResults: no results");
        }
    }

    /**
     * Both outcomes are only logged.
     */
    private class RttRangingResultCallback extends RangingResultCallback {
        @Override
        public void onRangingFailure(int i) {
            // i is the failure status code reported by the RTT service.
            Log.e(TAG,"onRangingFailure() code: " + i);
        }

        @Override
        public void onRangingResults(@NonNull List<RangingResult> list) {
            Log.d(TAG,"onRangingResults(): " + list);
        }
    }

    private class WifiScanReceiver extends BroadcastReceiver {

        @SuppressLint("MissingPermission")
        @RequiresApi(api = Build.VERSION_CODES.P)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }
            String action = intent.getAction();
            Log.d(TAG, "onReceive: action = " + action);
            // Only the two actions added to the filter in the constructor are handled. Any other
            // action falls through the switch with no effect.
            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    handleScanResults();
                    break;
                case WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED:
                    // Availability is refreshed first so isReady sees the new RTT state. When RTT
                    // becomes available, a new scan restarts the scan-then-range chain.
                    mWiFiRTTEnabled = mWifiRttManager.isAvailable();
                    Log.d(TAG, "onReceive: RTT state changed. Ready = " + isReady());
                    if (isReady()) {
                        mWifiManager.startScan();
                    }
                    break;
            }
        }
    }
}
