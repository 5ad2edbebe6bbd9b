/*
 * Handles the broadcast fired when a notification is tapped: it dismisses that notification and
 * reports the tap to the server with an asynchronous HTTP POST. The notification_api extra picks
 * the endpoint: "mobile_app" goes through sendMobileAppResponse to the webhook API, and any other
 * value, including a missing extra, posts to the fixed FCM callback path. Both paths read the
 * server URL, the stored password and the token-access flag from shared settings. The password is
 * sent either as an x-ha-access header or as a Bearer token. Replies are read only to be logged
 * when the DEBUG flag is set.
 */
package com.zenmedor.ariela.service.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseReceiver extends BroadcastReceiver {

    private static final String TAG = Utils.makeTAG(FirebaseReceiver.class);
    private static final String URL_CALLBACK = "/callback";
    /**
     * Joined with URL_CALLBACK in onReceive to form the click-callback path.
     */
    public static final String URL_SUFFIX = "/api/notify.fcm-android";

    private static final String MOBILE_APP = "mobile_app";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            Log.e(TAG, "onReceive: null intent");
            return;
        }

        if (context == null) {
            Log.e(TAG, "onReceive: null context");
            return;
        }

        // A missing id extra yields 0, so notification 0 is the one cancelled.
        final int id = intent.getIntExtra("id", 0);
        final String action = intent.getStringExtra("action");
        final String notificationAPI = intent.getStringExtra("notification_api");
        // Resolves to serverURL + "/api/notify.fcm-android/callback"; only the non mobile_app path
        // uses it.
        final String url = Utils.getServerURL(context) + URL_SUFFIX + URL_CALLBACK;

        if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onReceive: id = " + id + " action = " + action + " url = " + url + " notification api = " + notificationAPI);

        // Cancelling comes before either send, so the notification is dismissed even when the
        // request later fails or is never made.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }

        // Calling equals on the constant makes a null extra compare false, so a missing
        // notification_api takes the callback path below.
        if(MOBILE_APP.equals(notificationAPI)) {
            sendMobileAppResponse(context, action);
            return;
        }

        try {
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("action", action);
            jsonPayload.put("type", "clicked");
            // The instance token goes with the action so the server can tell which device sent the
            // click.
            jsonPayload.put("token", FirebaseInstanceId.getInstance().getToken());

            OkHttpClient client = ApiHTTPClient.getHTTPClient(context);

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), jsonPayload.toString());
            Request.Builder requestBuilder = new Request.Builder().url(url)
                    .post(body);

            String password = Utils.getSharedStringValue(context,
                    "ha_server_password_key", "");
            boolean isServerToken = Utils.getSharedBooleanValue(context,
                    "has_server_token_access", false);

            // Without token access the stored password travels as x-ha-access; with it, the same
            // stored value is sent as a Bearer token.
            if(!isServerToken) {
                requestBuilder.addHeader("x-ha-access", password);
            } else {
                requestBuilder.addHeader("Authorization", "Bearer " + password);
            }

            // enqueue runs the call on OkHttp's own threads, so onReceive returns before any reply
            // arrives, and neither callback affects the receiver.
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is drained in 8 KB chunks into one string, which is used only for
                    // the debug log.
                    InputStream isr = response.body().byteStream();
                    StringBuilder contents = new StringBuilder();
                    byte[] buf = new byte[8192];
                    int read;
                    while ((read = isr.read(buf)) != -1) {
                        contents.append(new String(buf, 0, read));
                    }
                    isr.close();
                    String message = contents.toString();
                    if(com.zenmedor.arielacore.common.Utils.DEBUG)
                        Log.d(TAG, "onResponse: message = " + message);
                }
            });

        } catch (Exception ex) {
            // Errors while building the payload or request end here, and a short toast is shown
            // besides the log entry.
            Log.e(TAG, "onReceive: exception = " + ex.toString());
            Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a fire_event request and posts it to the mobile_app webhook, but only after checking
     * that the stored server version supports that API. Any early exit sends nothing.
     */
    private void sendMobileAppResponse(final Context context, final String action) {

        try {
            // With no stored version the default "0.80" applies, which the check below rejects.
            String version = Utils.getSharedStringValue(context, "SETTING_KEY_HA_VERSION", "0.80");
            if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "sendMobileAppResponse: server version = " + version);

            // The dot is escaped because split takes a regex; "0.92.1" gives three parts, of which
            // only the first two are read.
            String[] splitVersion = version.split("\\.");
            boolean apiCall = false;

            // A version with fewer than two parts, such as "1", leaves apiCall false and is
            // rejected.
            if(splitVersion != null && splitVersion.length >= 2) {
                // A part that is not numeric, for example "0.92b3", throws NumberFormatException.
                // The catch blocks below log it and nothing is sent.
                int versionMajor = Integer.valueOf(splitVersion[0]);
                int versionMinor = Integer.valueOf(splitVersion[1]);

                // Traces: "1.0" passes on major 1, "0.92" passes with minor 92, "0.80" fails with
                // minor 80.
                if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "sendMobileAppResponse: server version = major = " + versionMajor + " minor = " + versionMinor);

                // the mobile_app webhook API needs server version 0.92 or newer
                if(versionMajor >= 1) {
                    apiCall = true;
                } else if(versionMinor >= 92) {
                    apiCall = true;
                }

            }

            if(!apiCall) {
                Log.e(TAG, "sendMobileAppResponse: mobile app api not supported");
                return;
            }

            // Shape sent:
            // {"type":"fire_event","data":{"event_type":"ariela_notification_clicked","event_data":{"token":...,"action":...}}}.
            JSONObject jsonPayload = new JSONObject();
            JSONObject notificationCallbackData = new JSONObject();
            notificationCallbackData.put("event_type", "ariela_notification_clicked");

            JSONObject eventData = new JSONObject().put("token", FirebaseInstanceId.getInstance().getToken())
                    .put("action", action);

            notificationCallbackData.put("event_data", eventData);
            jsonPayload.put("type", "fire_event");
            jsonPayload.put("data", notificationCallbackData);

            final String serverURL = Utils.getServerURL(context);
            // An empty server URL stops here without a log entry.
            if(TextUtils.isEmpty(serverURL)) {
                return;
            }

            final String mobileAppId = Utils.getSharedStringValue(context, "setting_key_mobile_app_id", "");
            // An empty stored app id leaves the URL ending in "/api/webhook/".
            final String URL = serverURL + "/api/webhook/" + mobileAppId;

            boolean isServerToken = Utils.getSharedBooleanValue(context,
                    "has_server_token_access", false);

            OkHttpClient client = ApiHTTPClient.getHTTPClient(context);

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), jsonPayload.toString());
            Request.Builder requestBuilder = new Request.Builder().url(URL)
                    .post(body);

            String password = Utils.getSharedStringValue(context,
                    "ha_server_password_key", "");
            if(com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "sendMobileAppResponse: url = " + URL);

            // Same header choice as the callback path in onReceive.
            if(!isServerToken) {
                requestBuilder.addHeader("x-ha-access", password);
            } else {
                requestBuilder.addHeader("Authorization", "Bearer " + password);
            }

            // This inner catch covers errors thrown while building or enqueuing the call; network
            // errors arrive later through onFailure.
            try {
                client.newCall(requestBuilder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // e is checked for null so the log line never throws.
                        Log.e(TAG, "sendMobileAppResponse: failure = " + (e != null ? e.toString() : ""));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        InputStream isr = response.body().byteStream();
                        StringBuilder contents = new StringBuilder();
                        byte[] buf = new byte[8192];
                        int read;
                        while ((read = isr.read(buf)) != -1) {
                            contents.append(new String(buf, 0, read));
                        }
                        isr.close();

                        String message = contents.toString();
                        if(com.zenmedor.arielacore.common.Utils.DEBUG)
                            Log.d(TAG, "sendMobileAppResponse: message = " + message);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (JSONException ex) {
            // The three outer catches only log, so the caller never sees an exception of these
            // types.
            Log.e(TAG, "sendMobileAppResponse: json exception = " + ex.toString());
        } catch (IllegalStateException ex) {
            Log.e(TAG, "sendMobileAppResponse: ex = " + ex.toString());
        } catch (NumberFormatException ex) {
            Log.e(TAG, "sendMobileAppResponse: version ex = " + ex.toString());
        }
    }
}
