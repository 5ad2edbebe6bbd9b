/*
 * Lists nearby Wi-Fi networks and returns the one the user taps to the calling activity as a
 * result extra, then finishes it. Four layouts (network list, Wi-Fi off, waiting with a ripple
 * animation, location off) are switched between as state changes. Scanning needs coarse location
 * permission and an enabled location provider: startWifiScan checks location and starts a scan,
 * and the ConnectionReceiver registered in onResume and unregistered in onPause receives the
 * results, deduplicates them and feeds a WifiListAdapter that is created on the first results.
 * Network-state broadcasts either pass connection info to the adapter or switch to the Wi-Fi-off
 * layout when Wi-Fi is disabled.
 */
package com.zenmedor.ariela.fragments.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.skyfishjy.library.RippleBackground;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.adapters.WifiListAdapter;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;

import java.util.ArrayList;
import java.util.List;

public class HAWifiChooseFragment extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(HAWifiChooseFragment.class);
    /**
     * Result extra key; its value is the tapped network's SSID with surrounding double quotes
     * removed by Utils.removeDoubleQuotes.
     */
    public static final String EXTRA_WIFI_NAME = "extra_wifi_network";

    private WifiManager mWifiManager;
    /**
     * A new instance is created in every onResume and unregistered in onPause, so each receiver is
     * active only between those two calls.
     */
    private ConnectionReceiver mConnectionReceiver;
    private ListView mWifiListView;
    private RelativeLayout mWifiChangeLayout;
    private LinearLayout mNoWifiLayout;
    private LinearLayout mNoLocationLayout;
    private LinearLayout mWifiListLayout;
    /**
     * Matched in onRequestPermissionsResult to tell this fragment's location request apart from
     * requests passed on to super.
     */
    private static int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 19;
    /**
     * Kept so showPermissionDialog does not open a second dialog over a visible one, and so
     * onPause can dismiss it.
     */
    private AlertDialog mPermissionDialog;
    private SwipeRefreshLayout wifiListSwipe;

    /**
     * Stays null until the first scan-results broadcast; several branches read null as "no results
     * received yet".
     */
    private WifiListAdapter mArrayAdapter;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_wifi_choose;
    }

    @Override
    protected void onViewCreated() {

        mWifiListView = findViewById(R.id.wifiList);
        mNoWifiLayout = findViewById(R.id.nowifiLayout);
        mWifiChangeLayout = findViewById(R.id.wifiStateChangeLayout);
        wifiListSwipe = findViewById(R.id.wifiListSwipe);
        mNoLocationLayout = findViewById(R.id.noLocationLayout);
        mWifiListLayout = findViewById(R.id.wifiListLayout);
        Button wifiEnableBtn = findViewById(R.id.wifiEnableBtn);
        if (wifiEnableBtn != null) {
            // Switches to the waiting layout with the ripple while Wi-Fi turns on; the receiver
            // later replaces it. mWifiManager is assigned near the end of onViewCreated, before
            // any click can be delivered.
            wifiEnableBtn.setOnClickListener(v -> {
                mWifiListLayout.setVisibility(View.GONE);
                mWifiChangeLayout.setVisibility(View.VISIBLE);
                mNoWifiLayout.setVisibility(View.GONE);
                mWifiManager.setWifiEnabled(true);
                showRippleAnimation(true);
            });
        } else {
            Log.e(TAG, "onViewCreated: null wifi Btn");
        }

        // The spinner started by pull-to-refresh is stopped in the receiver once scan results
        // arrive.
        wifiListSwipe.setOnRefreshListener(this::startWifiScan);

        // Position i indexes the adapter's deduplicated list; a null item is only logged, and
        // nothing is returned to the caller.
        mWifiListView.setOnItemClickListener((adapterView, view, i, l) -> {
            ScanResult ss = mArrayAdapter.getItem(i);
            if (ss != null) {
                if (com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.d(TAG, "setOnItemClickListener: ssid = " + ss.SSID + " ss = " + ss.toString());
                Intent intent = new Intent();
                intent.putExtra(EXTRA_WIFI_NAME, Utils.removeDoubleQuotes(ss.SSID));
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            } else Log.e(TAG, "setOnItemClickListener: null item?");
        });
        // All four layouts start hidden; startWifiScan or the receiver picks which one to show.
        // Without permission they stay hidden until the permission result or dialog decides.
        mWifiListLayout.setVisibility(View.GONE);
        mNoWifiLayout.setVisibility(View.GONE);
        mWifiChangeLayout.setVisibility(View.GONE);
        mNoLocationLayout.setVisibility(View.GONE);
        mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // On false, a permission request or dialog is already under way, and scanning resumes from
        // onRequestPermissionsResult if access is granted.
        if (checkLocationPermissions()) {
            startWifiScan();
        }
    }

    @Override
    public void onPause() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onPause: called");
        // Closes the dialog so it does not outlive the paused screen; clearing the field lets
        // showPermissionDialog build a fresh one later.
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.dismiss();
            mPermissionDialog = null;
        }
        // Pairs with registration in onResume; the IllegalArgumentException thrown for a receiver
        // that is not registered is swallowed.
        if (mConnectionReceiver != null) {
            try {
                if (mActivity != null)
                    mActivity.unregisterReceiver(mConnectionReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onPause();
    }

    /**
     * Of the four actions registered in onResume, only network-state and scan-results have a case;
     * the two supplicant actions match nothing in the switch.
     */
    private class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.d(TAG, "ConnectionReceiver intent " + intent);
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                Log.e(TAG, "onReceive: null or empty action");
                return;
            }
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    // With a list already shown, Wi-Fi NetworkInfo goes to the adapter; with no
                    // adapter yet, any network change starts a scan instead.
                    if (mArrayAdapter != null) {
                        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                            if (com.zenmedor.arielacore.common.Utils.DEBUG)
                                Log.d(TAG, "extra info = " + info.getExtraInfo());
                            mArrayAdapter.updateNetworkInfo(info);
                        }
                    } else {
                        startWifiScan();
                    }
                    // Runs whichever branch ran above: when Wi-Fi reports disabled, the Wi-Fi-off
                    // layout is shown and the list and connection info are cleared, so stale
                    // networks are not shown when Wi-Fi is turned back on.
                    if (mWifiManager != null && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                        mWifiListLayout.setVisibility(View.GONE);
                        mWifiChangeLayout.setVisibility(View.GONE);
                        mNoLocationLayout.setVisibility(View.GONE);
                        mNoWifiLayout.setVisibility(View.VISIBLE);
                        if (mArrayAdapter != null) {
                            mArrayAdapter.clearItems();
                            mArrayAdapter.updateNetworkInfo(null);
                        }
                    }
                    break;
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // A result is kept only if its SSID is non-empty and no earlier kept result
                    // has the same SSID and capabilities; the first one seen wins. For example,
                    // two "Home" results with equal capabilities and a third "Home" with different
                    // capabilities yield two entries.
                    List<ScanResult> list = mWifiManager.getScanResults();
                    ArrayList<ScanResult> discoveryList = new ArrayList<>();
                    for (ScanResult result : list) {
                        boolean found = false;
                        if (!TextUtils.isEmpty(result.SSID)) {
                            for (int index = 0; index < discoveryList.size(); index++) {
                                if (result.SSID.equals(discoveryList.get(index).SSID) && result.capabilities.equals(discoveryList.get(index).capabilities)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                discoveryList.add(result);
                            }
                        }
                    }
                    if (com.zenmedor.arielacore.common.Utils.DEBUG)
                        Log.d(TAG, "New discovery list size = " + discoveryList.size());
                    // The adapter is created and bound to the list view once; later scans only
                    // replace its items.
                    if (mArrayAdapter == null) {
                        mArrayAdapter = new WifiListAdapter(discoveryList, mActivity);
                        mWifiListView.setAdapter(mArrayAdapter);
                    } else
                        mArrayAdapter.setItems(discoveryList);
                    // Stops the pull-to-refresh spinner whether or not the scan came from a pull.
                    wifiListSwipe.setRefreshing(false);
                    // When location is off, checkLocationStatus shows its own layout and the list
                    // is not shown. An empty deduplicated list starts another scan right away, so
                    // scanning repeats on each result broadcast until a named network appears.
                    if (checkLocationStatus()) {
                        if (mArrayAdapter.getItemsCount() == 0) {
                            startWifiScan();
                        } else {
                            mWifiListLayout.setVisibility(View.VISIBLE);
                            mNoWifiLayout.setVisibility(View.GONE);
                            mWifiChangeLayout.setVisibility(View.GONE);
                            mNoLocationLayout.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again on each resume; the receiver below is new because onPause unregistered the
        // previous one.
        mWifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectionReceiver = new ConnectionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        mActivity.registerReceiver(mConnectionReceiver, intentFilter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied permission, or an empty grantResults array from a cancelled request, leads to
        // the dialog that points to the app settings.
        if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWifiScan();
            } else {
                showPermissionDialog();
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Returns true only when the permission is already held. Otherwise it shows the rationale
     * dialog if the system says one is due, or else makes the system request, and returns false;
     * the caller then waits for onRequestPermissionsResult.
     */
    private boolean checkLocationPermissions() {
        if (!Utils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, mActivity)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showPermissionDialog();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
            return false;
        }
        return true;
    }

    /**
     * "Yes" opens this app's system details page so the permission can be granted by hand; "Skip"
     * ends the whole activity with RESULT_CANCELED.
     */
    private void showPermissionDialog() {
        if (mPermissionDialog != null && mPermissionDialog.isShowing())
            return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.location_permission_required);
        builder.setPositiveButton(R.string.yes_text, (dialog, which) -> {
            try {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
                startActivity(i);
                dialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "AlertDialogBtn: exception = " + e.toString());
            }
        });

        builder.setNegativeButton(R.string.skip_text, (dialog, which) -> {
            dialog.dismiss();
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.finish();
        });
        mPermissionDialog = builder.create();
        mPermissionDialog.show();
    }

    /**
     * Returns true if either the GPS or the network provider is enabled. Otherwise it shows the
     * location-off layout, points its button at the location settings screen (replacing any
     * earlier listener) and returns false, so callers skip their own layout changes.
     */
    private boolean checkLocationStatus() {
        LocationManager manager = (LocationManager) mActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps_enabled && !network_enabled) {
            mWifiListLayout.setVisibility(View.GONE);
            mNoWifiLayout.setVisibility(View.GONE);
            mWifiChangeLayout.setVisibility(View.GONE);
            mNoLocationLayout.setVisibility(View.VISIBLE);
            Button nextBtn = findViewById(R.id.locationEnableBtn);
            if (nextBtn != null)
                nextBtn.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
            else Log.e(TAG, "checkLocationStatus: null location button");
            Log.d(TAG, "checkLocationStatus: location is off");
            return false;
        } else {
            Log.d(TAG, "checkLocationStatus: location is on");
            return true;
        }
    }

    /**
     * Looks the ripple view up by id on each call; if the view is absent, nothing happens.
     */
    private void showRippleAnimation(boolean startAnim) {
        final RippleBackground rippleBackground = findViewById(R.id.content);
        if (rippleBackground != null) {
            if (startAnim)
                rippleBackground.startRippleAnimation();
            else rippleBackground.stopRippleAnimation();
        }
    }

    /**
     * Location off ends here, with that layout already shown. With Wi-Fi enabled, the waiting
     * ripple is shown only while there are no results yet; otherwise the existing list stays
     * visible during the rescan. startScan's return value is only logged, and results arrive
     * through the scan-results broadcast. Any other Wi-Fi state, including enabling or disabling,
     * shows the Wi-Fi-off layout and stops the ripple.
     */
    private void startWifiScan() {
        if (!checkLocationStatus())
            return;
        if ((mWifiManager != null) && (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)) {
            mWifiListLayout.setVisibility(View.GONE);
            mNoWifiLayout.setVisibility(View.GONE);
            mNoLocationLayout.setVisibility(View.GONE);
            if (mArrayAdapter == null || mArrayAdapter.getItemsCount() == 0) {
                mWifiChangeLayout.setVisibility(View.VISIBLE);
                showRippleAnimation(true);
            } else mWifiListLayout.setVisibility(View.VISIBLE);

            boolean result = mWifiManager.startScan();
            if (com.zenmedor.arielacore.common.Utils.DEBUG) {
                Log.d(TAG, "Starting scanning wifi networks = " + result);
            }
        } else {
            mWifiListLayout.setVisibility(View.GONE);
            mNoWifiLayout.setVisibility(View.VISIBLE);
            mWifiChangeLayout.setVisibility(View.GONE);
            mNoLocationLayout.setVisibility(View.GONE);
            showRippleAnimation(false);
        }
    }
}
