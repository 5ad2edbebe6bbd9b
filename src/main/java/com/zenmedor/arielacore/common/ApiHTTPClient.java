/*
 * Builds a new OkHttpClient on each call, with read and connect timeouts taken from shared
 * settings and a TLS trust manager chosen from stored settings: a user one when a certificate is
 * stored, otherwise a custom one only for server URLs containing "https".
 */
package com.zenmedor.arielacore.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ApiHTTPClient {

    private static final String TAG = Utils.makeTAG(ApiHTTPClient.class);

    private static final String HTTPS_STR = "https";

    public static OkHttpClient getHTTPClient(Context context) {
        // Both timeouts are in seconds and fall back to 15 when the setting is absent.
        int readTimeout = Utils.getSharedIntValue(context, "setting_server_read_timeout", 15);
        int connectTimeout = Utils.getSharedIntValue(context, "setting_server_connect_timeout", 15);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().readTimeout(readTimeout, TimeUnit.SECONDS)
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .authenticator((route, response) -> {
                    if (Utils.DEBUG)
                        Log.d(TAG, "Authenticator running..");
                    if (response.code() == 401) {
                        Log.e(TAG, "HTTP_UNAUTHORIZED");
                    }

                    // Returning null tells OkHttp not to retry, so a 401 reaches the caller after
                    // only being logged.
                    return null;
                });

        // a user-supplied certificate takes precedence over the default trust manager
        String pcksCertificate = Utils.getSharedStringValue(context, "setting_key_pcks_certificate", "");
        if (TextUtils.isEmpty(pcksCertificate)) {
            String host = Utils.getServerURL(context);
            // Without "https" in the URL, the builder keeps OkHttp's default socket factory.
            if (!TextUtils.isEmpty(host) && host.contains(HTTPS_STR)) {
                ArielaTrustManager trustManager = new ArielaTrustManager(context);
                clientBuilder.sslSocketFactory(trustManager.getSocketFactory(), trustManager);
            }
        } else {
            UserTrustManager trustManager = new UserTrustManager(context);
            clientBuilder.sslSocketFactory(trustManager.getSocketFactory(), trustManager);
        }
        // Changed settings take effect only in clients built after the change.
        return clientBuilder.build();
    }
}
