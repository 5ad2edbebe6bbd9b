/*
 * Signs the user in through the server's own login page in a WebView and stores the resulting
 * access token. onViewCreated reads the saved server address, prepares a spinner and loads the
 * authorize URL. The WebViewClient checks every navigation for a redirect carrying a code; when
 * one appears it blanks the page and hands the code to retrieveBearerAuth, which posts it to
 * /auth/token on an OkHttp thread. A token goes to onConnectionSucceeded, which saves it and opens
 * the dashboard. Any failure shows a dialog, and closing that dialog reloads the authorize page so
 * the user can try again.
 */
package com.zenmedor.ariela.fragments.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HASetupWebLogin extends BaseConfigFragment {

    private static final String TAG = Utils.makeTAG(HASetupWebLogin.class);
    /**
     * Created once in onViewCreated and reused on every attempt. It is shown when a code is
     * captured and dismissed by the result handlers or onPause, but the field is never cleared.
     */
    private ProgressDialog mLoadingDialog;
    private WebView mWebView;
    private String mServerAddress;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_ariela_setup_weblogin;
    }


    @Override
    protected void onViewCreated() {
        // A missing address becomes "", and the authorize URL then starts with "/auth/authorize".
        mServerAddress = Utils.getSharedStringValue(mActivity, "ha_server_key", "");

        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);

        mWebView = findViewById(R.id.webview);
        // Starts from an empty page; the settings and client are applied afterwards in
        // loadDefaultUrl.
        mWebView.loadUrl("about:blank");


        loadDefaultUrl();


    }

    @Override
    public void onPause() {
        super.onPause();

        // Only dismisses the dialog. The same object stays in the field so it can be shown again
        // on a later attempt.
        if (mLoadingDialog != null) {

            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();

            }

        }
    }

    /**
     * Also the retry path: the failure dialog calls this again, which re-applies the settings and
     * a new client before reloading the authorize page.
     */
    private void loadDefaultUrl() {
        mWebView.setVisibility(View.VISIBLE);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUserAgentString("Mozilla/5.0 Google");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);


        MyCustomWebViewClient client = new MyCustomWebViewClient();
        mWebView.setWebViewClient(client);


        mWebView.setWebChromeClient(new WebChromeClient());

        // With address S this loads
        // S/auth/authorize?response_type=code&client_id=S/&redirect_uri=S/?auth-callback. The
        // client_id matches the one retrieveBearerAuth sends when exchanging the code.
        String url = mServerAddress + "/auth/authorize";
        url += "?response_type=code";
        url += "&client_id=" + mServerAddress + "/";
        url += "&redirect_uri=" + mServerAddress + "/?auth-callback";

        mWebView.loadUrl(url);
    }

    private class MyCustomWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            String message = "SSL Certificate error.";

            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Do you want to continue anyway?";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton(R.string.continue_text, (dialog, which) -> handler.proceed());
            builder.setNegativeButton(R.string.cancel_text, (dialog, which) -> handler.cancel());
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e(TAG, "~~~~~~~~~~~~ URL = " + url);
            Log.e(TAG, "~~~~~ index = " + url.indexOf("homeassistant://auth-callback"));
            Log.e(TAG, "~~~~~ index = " + url.indexOf("&"));
            // Matches either the custom-scheme callback that contains "code=", or any URL with
            // "code=" that does not carry "response_type=". For example, a callback ending in
            // "?code=abc" with no earlier '=' matches and yields the code "abc".
            if ((url.indexOf("homeassistant://auth-callback") == 0 && url.indexOf("code=") != -1) ||
                    (url.indexOf("code=") != -1 && url.indexOf("response_type=") == -1)) {
                // Shown through the UI thread while the code is exchanged. Only the result
                // handlers and onPause dismiss it.
                runOnUiThread(() -> mLoadingDialog.show());

                // everything after the first '=' is taken as the authorization code
                String code = url.substring(url.indexOf("=") + 1);

                Log.e(TAG, "code = " + code);

                // Blanking the view keeps the callback page from rendering while the token request
                // runs.
                view.loadUrl("about:blank");

                retrieveBearerAuth(code);

                return true;
            } else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.e(TAG, "~~~~~~~onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.e(TAG, "~~~~~~~onPageFinished");

        }
    }

    /**
     * Same form-encoded exchange as the credentials screen: grant_type authorization_code, the
     * captured code and client_id S/. The request is enqueued, so the reply is handled on an
     * OkHttp thread.
     */
    private void retrieveBearerAuth(String code) {
        OkHttpClient okHttpClient = ApiHTTPClient.getHTTPClient(mActivity);
        FormBody requestBody = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("client_id", mServerAddress + "/")
                .build();

        String url = mServerAddress + "/auth/token";


        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(requestBody);


        try {
            Request request = builder.build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    onConnectionFailed();
                    Log.e(TAG, "retrieveBearerAuth: exception = " + e.toString());
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    InputStream inputStream = response.body().byteStream();
                    StringBuilder sb = new StringBuilder();

                    byte[] bytes = new byte[8192];
                    int count;
                    while ((count = inputStream.read(bytes)) != -1) {
                        String readString = new String(bytes, 0, count);
                        sb.append(readString);
                    }

                    inputStream.close();

                    String message = sb.toString();
                    if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onResponse: message = " + message);
                    try {

                        JSONObject jsonObject = new JSONObject(message);

                        String token = jsonObject.getString("access_token");
                        Log.e(TAG, "onResponse: token received");
                        // A present but empty access_token is also treated as a failure, not only
                        // a missing key.
                        if (TextUtils.isEmpty(token)) {
                            onConnectionFailed();
                        } else {
                            onConnectionSucceeded(token);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: " + e.toString());
                        onConnectionFailed();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            onConnectionFailed();
        }
    }


    private void onConnectionFailed() {
        // Posted to the UI thread because the OkHttp callbacks call it. The message is the
        // incorrect-password text whatever the cause.
        runOnUiThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.connection_server_failed)
                    .setMessage(R.string.incorrect_password_message_text)
                    .setPositiveButton(R.string.ok_text, (dialog, which) -> {
                        // Both OK and Back reload the authorize page before closing, so the user
                        // lands on the login form again.
                        loadDefaultUrl();
                        dialog.dismiss();
                    })
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(DialogInterface::dismiss)
                    .setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            loadDefaultUrl();
                            dialogInterface.dismiss();
                            return true;
                        }
                        return false;
                    })
                    .show();
        });
    }

    private void onConnectionSucceeded(final String accessToken) {
        runOnUiThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            Log.e(TAG, "Wifi network = " + Utils.getSharedStringValue(mActivity, "server_wifi_network_key", ""));
            Log.e(TAG, "Server key = " + Utils.getSharedStringValue(mActivity, "server_wifi_network_key", ""));
            // The token is stored exactly as on the credentials screen's token path: the address
            // is copied to "ha_server_external_key" when no Wi-Fi network name is saved, and both
            // flags are set to true.
            if (TextUtils.isEmpty(Utils.getSharedStringValue(mActivity, "server_wifi_network_key", ""))) {
                Utils.setSharedValue(mActivity, "ha_server_external_key",
                        Utils.getSharedStringValue(mActivity, "ha_server_key", ""));
            }

            Utils.setSharedValue(mActivity, "ha_server_password_key", accessToken);
            Utils.setSharedBooleanValue(mActivity, "has_server_token_access", true);
            Utils.setSharedBooleanValue(mActivity, "ha_server_temporary_key", true);

            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.setup_complete_text)
                    .setMessage(R.string.setup_complete_message_text)
                    .setPositiveButton(R.string.ok_text, (dialog, which) ->
                            dialog.dismiss())
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialogInterface -> {
                        // Any dismissal, including Back, opens the dashboard and finishes the host
                        // activity. Unlike the credentials screen, this path does not stop
                        // ArielaService first.
                        dialogInterface.dismiss();
                        startActivity(new Intent(mActivity, DashboardActivity.class));
                        mActivity.finish();
                    })
                    .setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialogInterface.dismiss();
                            return true;
                        }
                        return false;
                    })
                    .show();
        });
    }
}
