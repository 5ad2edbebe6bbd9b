/*
 * Fetches Home Assistant data over plain HTTP instead of a persistent connection. send maps the
 * request type to a REST path, builds a request carrying an auth header chosen by the token
 * setting, and enqueues it asynchronously with OkHttp. Every outcome, whether a response, a
 * network failure or an exception while enqueuing, reaches the listener as a compressed JSON
 * envelope with keys id, type, success and result. The return value of send only tells whether the
 * call was queued. The remaining module methods do nothing, and the module reports itself as
 * connected and authenticated at all times.
 */
package com.zenmedor.arielacore.service.addons;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.interfaces.AbstractAPIModule;
import com.zenmedor.arielacore.interfaces.IHAEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle Home Assistant communication to get entities
 */
public class HassRESTSocket extends AbstractAPIModule {

    private static final String TAG = Utils.makeTAG(HassRESTSocket.class);

    public HassRESTSocket(Context context, IHAEventListener listener) {
        super(context, listener);
    }

    // retrieve an appropriate URL from a request
    private String getURLFromRequest(HassRequest request) {

        // Null and unknown requests give an empty path, which send appends unchanged to the server
        // URL.
        if (request == null) {
            Log.e(TAG, "getURLFromRequest: null request");
            return "";
        }

        Ason requestJson = request.toAson();
        // The type comes from the request's JSON form, and a missing key is treated the same as an
        // empty value.
        String type = requestJson.has("type") ? requestJson.getString("type") : "";
        if (TextUtils.isEmpty(type)) {
            Log.e(TAG, "getURLFromRequest: failed to retrieve request type.");
            return "";
        }

        // Only two request types have a path; for example, get_states with server URL base gives
        // the request URL base/api/states.
        switch (type) {
            case "get_states":
                return "/api/states";
            case "lovelace/config":
                return "/api/lovelace/config";
            default:
                return "";
        }
    }

    // this will send a request to a remote endpoint
    @Override
    public boolean send(HassRequest request, IResultRequestListener listener) {

        String serverURL = Utils.getServerURL(mContext);

        // An empty server URL returns false without calling the listener.
        if (TextUtils.isEmpty(serverURL)) {
            Log.e(TAG, "send: null or empty server URL");

            return false;
        }

        final String url = serverURL + getURLFromRequest(request);
        if (Utils.DEBUG)
            Log.d(TAG, "send: URL = " + url + " request = " + request.toAson().toString());

        // The same stored secret is used in both cases: it is sent as a bearer token when the
        // token flag is set, and in the x-ha-access header otherwise.
        boolean byToken = Utils.getSharedBooleanValue(mContext, "has_server_token_access", false);
        OkHttpClient client = ApiHTTPClient.getHTTPClient(mContext);
        JSONObject postdata = new JSONObject();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postdata.toString());
        // No HTTP method is set on the builder, so OkHttp sends a GET.
        Request.Builder requestBuilder = new Request.Builder()
                .url(url);

        String password = Utils.getSharedStringValue(mContext, "ha_server_password_key", "");
        if (!byToken) {
            requestBuilder.addHeader("x-ha-access", password);
        } else {
            requestBuilder.addHeader("Authorization", "Bearer " + password);
        }

        try {
            // enqueue returns at once, and the callbacks run later on an OkHttp worker thread
            // rather than on the caller's thread.
            client.newCall(requestBuilder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "send: onFailure, exception = " + (e != null ? e.toString() : "null"));

                    // The failure envelope has the same shape as a response envelope, with success
                    // set to false and no result.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("id", 1);
                        object.put("type", "result");
                        object.put("success", false);
                        object.put("result", null);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    if (listener != null) {
                        try {
                            listener.onRequestResult(false, Utils.compress(object.toString()), true);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body is copied into memory in 8 KB chunks before any parsing.
                    InputStream in = response.body().byteStream();
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) != -1; ) {
                        out.write(b, 0, n);
                    }
                    in.close();

                    String resultStr = out.toString("UTF-8");
                    if (Utils.DEBUG)
                        Log.d(TAG, "onResponse: message = " + resultStr);
                    Object resultObj = null;
                    if (!TextUtils.isEmpty(resultStr)) {
                        // The first character chooses the parser: get_states normally returns a
                        // JSON array and lovelace/config an object. Other text or a parse error
                        // leaves resultObj null.
                        if (resultStr.startsWith("{")) {
                            try {
                                resultObj = new JSONObject(resultStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (resultStr.startsWith("[")) {
                            try {
                                resultObj = new JSONArray(resultStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    JSONObject object = new JSONObject();
                    try {
                        object.put("id", 1);
                        object.put("type", "result");
                        // Success here depends only on whether the body parsed as JSON; the HTTP
                        // status code is not consulted.
                        object.put("success", resultObj != null);
                        object.put("result", resultObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        try {
                            listener.onRequestResult(resultObj != null, Utils.compress(object.toString()), true);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // True means the call was queued; the real outcome reaches the listener through the
            // callback.
            return true;
        } catch (Exception e) {
            // Failures while building or enqueuing the call reach the listener in the same
            // envelope as a network failure, and send then returns false.
            e.printStackTrace();
            Log.e(TAG, "send: exception = " + e.toString());

            JSONObject object = new JSONObject();
            try {
                object.put("id", 1);
                object.put("type", "result");
                object.put("success", false);
                object.put("result", null);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            if (listener != null) {
                try {
                    listener.onRequestResult(false, Utils.compress(object.toString()), true);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return false;
    }

    @Override
    public boolean connectServer() {
        // nothing for this module
        return true;
    }

    @Override
    public int getAuthState() {
        // Always reports authenticated, because each request authenticates on its own.
        return Constants.AUTH_STATE_AUTHENTICATED;
    }

    @Override
    public void addQueueAction(Intent intent) {

    }

    @Override
    public void cleanup() {

    }

}
