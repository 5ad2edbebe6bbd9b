/*
 * Checks whether a server answers its /api/ endpoint with the expected status message,
 * authenticating with either a bearer token or a password query parameter, and reports the result
 * through IConnectionTester. The constructor takes a Wi-Fi lock and a ten-minute partial wake
 * lock. run() sends the request asynchronously on the client from ApiHTTPClient and returns at
 * once, and the OkHttp callback later reports the outcome and releases the locks. On each handled
 * path the callback is invoked before releaseLocks.
 */
package com.zenmedor.arielacore.common;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HAConnectionTester extends Thread {
    private final String TAG = Utils.makeTAG(HAConnectionTester.class);
    private final String mAddress;
    private final String mPassword;
    private final boolean mTokenAuth;
    private final IConnectionTester mCallback;
    private final Context mContext;
    private WifiManager.WifiLock mWifiLock;
    private PowerManager.WakeLock mWakeLock;

    /**
     * onConnectionStarted runs on the tester thread. The other two callbacks run either on that
     * thread, for early failures, or on OkHttp's callback thread, so an implementation that
     * touches UI must switch threads itself.
     */
    public interface IConnectionTester {
        public void onConnectionStarted();
        public void onConnectionSucceeded(String address, String password);
        public void onConnectionFailed();
    }

    /**
     * isToken selects bearer-header auth; otherwise password is sent as api_password. Both locks
     * are acquired here, at construction, not when run() starts.
     */
    public HAConnectionTester(Context context, boolean isToken, String address, String password, IConnectionTester cb) {
        this.mAddress = address;
        this.mPassword = password;
        this.mTokenAuth = isToken;
        this.mCallback = cb;
        this.mContext = context;
        WifiManager wm = null;
        // Any failure here, including a null WifiManager, is caught and logged, leaving mWifiLock
        // null or unheld; releaseLocks checks both cases.
        try {
            wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "ariela_connection_test_lock");
            mWifiLock.acquire();
        } catch (Exception e) {
            Log.e(TAG, "onCreate: exception = " + e.toString());
        }

        PowerManager powerManager = (PowerManager) this.mContext.getSystemService(Context.POWER_SERVICE);
        if(powerManager != null){
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ariela:testwakelog");
        }
        if(mWakeLock != null){
            // The timeout caps the hold at 10 * 60 * 1000 = 600000 ms even if no callback ever
            // releases it.
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }
    }

    /**
     * The Wi-Fi lock is released only while held. The wake lock release is wrapped because
     * releasing a lock that is no longer held, such as after its timeout has run out, can throw.
     */
    private void releaseLocks(){
        if(mWifiLock != null && mWifiLock.isHeld()){
            mWifiLock.release();
        }

        try{
            if(mWakeLock != null){
                mWakeLock.release();
            }
        }catch (Exception e){
            Log.e(TAG, "releaseLocks: exception = " + e.toString());
        }
    }

    @Override
    public void run() {
        String addr;
        if (Utils.DEBUG) Log.d(TAG, "HAConnectionTester: connecting to " + mAddress);
        if (mCallback != null) {
            mCallback.onConnectionStarted();
        }
        OkHttpClient okHttpClient = ApiHTTPClient.getHTTPClient(mContext);
        // With no client, the test ends as a failure before any network use.
        if (okHttpClient == null) {
            Log.e(TAG, "HAConnectionTester: null http client");
            if (mCallback != null) {
                mCallback.onConnectionFailed();
            }
            releaseLocks();
            return;
        }
        if (TextUtils.isEmpty(mAddress)) {
            if (mCallback != null) {
                mCallback.onConnectionFailed();
            }
            Log.e(TAG, "HAConnectionTester: null or empty address");
            releaseLocks();
            return;
        }
        // Builds the request URL: an address A becomes A/api/, and in password mode
        // A/api/?api_password= plus the encoded password, so p@ss is sent as p%40ss.
        addr = mAddress + "/api/";
        if (!mTokenAuth) {
            addr += "?api_password=" + Uri.encode(mPassword);
        }
        try {
            Request.Builder request = new Request.Builder().url(addr);
            if (mTokenAuth) {
                // In token mode the secret travels only in the Authorization header, and the URL
                // carries no query.
                request.header("Authorization", "Bearer " + mPassword);
            }
            // Logs the address without the query string, so the api_password value is not written
            // to the log.
            if (Utils.DEBUG) Log.d(TAG, "HAConnectionTester: final URL = " + mAddress + "/api/");

            // enqueue returns at once and the callbacks run on OkHttp's dispatcher thread, so
            // run() ends before the outcome is known.
            okHttpClient.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure: call = " + call.toString() + " exception = " + e.toString());
                    if (mCallback != null) {
                        mCallback.onConnectionFailed();
                    }
                    releaseLocks();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if(Utils.DEBUG) Log.d(TAG, "onResponse: called");
                    InputStream is = response.body().byteStream();
                    StringBuilder builder = new StringBuilder();
                    int n;
                    byte[] buffer = new byte[8 * 1024];
                    try {
                        while ((n = is.read(buffer)) != -1) {
                            builder.append(new String(buffer, 0, n));
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "onResponse: read exception = " + e.toString());
                        if (mCallback != null) {
                            mCallback.onConnectionFailed();
                        }
                        releaseLocks();
                        return;
                    } finally {
                        // Closes the body stream on both the normal path and the read-error path.
                        is.close();
                    }
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(builder.toString());
                    } catch (JSONException e) {
                        // A body that is not JSON leaves jsonObject null and falls through to the
                        // failure branch.
                        Log.e(TAG, "HAServerConnectionTester: JSON exception = " + e.toString());
                    }
                    if (Utils.DEBUG) Log.d(TAG, "onResponse: message = " + builder.toString());
                    // The comparison is on JSONObject.toString(), which reserializes without
                    // whitespace, so { "message" : "API running." } still matches, while any extra
                    // field or different message fails.
                    if (jsonObject != null &&
                            "{\"message\":\"API running.\"}".equals(jsonObject.toString())) {
                        if (mCallback != null) {
                            mCallback.onConnectionSucceeded(mAddress, mPassword);
                        }
                        releaseLocks();
                    } else {
                        if (mCallback != null) {
                            mCallback.onConnectionFailed();
                        }
                        releaseLocks();
                    }
                }
            });
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onConnectionFailed();
            }
            releaseLocks();
        }

    }
}
