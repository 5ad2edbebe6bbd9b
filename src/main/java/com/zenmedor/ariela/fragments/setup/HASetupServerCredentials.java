/*
 * Turns a user name and password for the server saved under "ha_server_key" into stored
 * credentials, then opens the dashboard. With a user name it chains three asynchronous OkHttp
 * requests: dologinflow opens a login flow for a flow_id, testLogin posts the credentials to that
 * flow for a code in "result", and retrieveBearerAuth trades the code for an access_token. With no
 * user name, the password alone goes to HAConnectionTester, which answers through the
 * IConnectionTester callbacks implemented here. Every outcome ends in onConnectionFailed or one of
 * the two onConnectionSucceeded overloads, which switch to the UI thread, close the shared spinner
 * and show a result dialog.
 */
package com.zenmedor.ariela.fragments.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.common.ApiHTTPClient;
import com.zenmedor.arielacore.common.HAConnectionTester;
import com.zenmedor.arielacore.service.ArielaService;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HASetupServerCredentials extends BaseConfigFragment implements HAConnectionTester.IConnectionTester {
    private static final String TAG = Utils.makeTAG(HASetupServerCredentials.class);

    /**
     * Spinner shared by every path. onConnectionStarted replaces it with a new one on each
     * attempt, the result handlers dismiss it, and onPause dismisses and clears it, so every use
     * checks for null first.
     */
    private ProgressDialog mLoadingDialog;
    /**
     * Read once in onViewCreated, and every login-flow URL and client_id below is built by
     * appending to it. An empty value gives relative URLs that OkHttp's url() rejects by throwing,
     * which the catch blocks turn into onConnectionFailed.
     */
    private String mServerAddress;

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the field after dismissing means a result that arrives later finds nothing to
        // dismiss.
        if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @Override
    protected void onViewCreated() {
        Button connectBtn = findViewById(R.id.connectBtn);
        if(connectBtn != null) {
            connectBtn.setOnClickListener(v -> {
                // Empty fields become "" rather than null, so the branch below depends only on
                // whether the user name has text.
                String password = "";
                TextInputEditText textPassword = findViewById(R.id.editPassword);
                if(!TextUtils.isEmpty(textPassword.getText())) {
                    password = textPassword.getText().toString();
                }
                String userName = "";
                TextInputEditText editUserName = findViewById(R.id.editUserName);
                if(!TextUtils.isEmpty(editUserName.getText())) {
                    userName = editUserName.getText().toString();
                }
                // A non-empty user name selects the login-flow chain. Otherwise only the password
                // is tested: user name "" with password "p" sends "p" to HAConnectionTester, and
                // this fragment receives its callbacks.
                if(!TextUtils.isEmpty(userName)) {
                    dologinflow(userName, password);
                } else {
                    new HAConnectionTester(mActivity, false, mServerAddress, password, this).start();
                }

            });
        }

        ImageView infoBtn = findViewById(R.id.infoBtn);
        if(infoBtn != null) {
            infoBtn.setOnClickListener(v -> new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.info_text)
                    .setIcon(R.drawable.halogo)
                    .setMessage(R.string.credentials_message)
                    .setPositiveButton(R.string.ok_text, (dialog, which) -> {
                    })
                    .show());
        }

        Button btnWebLogin =  findViewById(R.id.btnWebLogin);
        if(btnWebLogin != null) {
            btnWebLogin.setOnClickListener(v -> addAndShowFragment(new HASetupWebLogin()));
        }


        // Set after the listeners are attached but before any click can run them. A missing value
        // becomes "".
        mServerAddress = Utils.getSharedStringValue(mActivity, "ha_server_key", "");

        TextView headerTitleSummary =  findViewById(R.id.headerTitleSummary);
        if(headerTitleSummary != null) {
            // A TextView's marquee scrolling runs only while the view is selected, so this matters
            // if the layout gives the header marquee ellipsizing.
            headerTitleSummary.setSelected(true);
        }
    }


    @Override
    public void onConnectionFailed() {
        // This can be called from OkHttp callback threads, so all dialog work is posted to the UI
        // thread. Every cause (network error, missing body, malformed JSON) shows the same
        // incorrect-password message.
        runOnUiThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.connection_server_failed)
                    .setMessage(R.string.incorrect_password_message_text)
                    .setPositiveButton(R.string.ok_text, (dialog, which) ->
                            dialog.dismiss())
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(DialogInterface::dismiss)
                    .setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
                        // Back is consumed by returning true. It only closes this dialog, and the
                        // user stays on the form to retry.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialogInterface.dismiss();
                            return true;
                        }
                        return false;
                    })
                    .show();
        });
    }

    @Override
    public void onConnectionSucceeded(final String serverKey, final String serverPassword) {

        runOnUiThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            // The password path stores the plain password in the same slot the token path uses.
            // Writing false to both flags is what tells it apart from the token overload, which
            // writes true to both.
            Utils.setSharedValue(mActivity, "ha_server_password_key", serverPassword);
            Utils.setSharedBooleanValue(mActivity, "has_server_token_access", false);
            Utils.setSharedBooleanValue(mActivity, "ha_server_temporary_key", false);

            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.setup_complete_text)
                    .setMessage(R.string.setup_complete_message_text)
                    .setPositiveButton(R.string.ok_text, (dialog, which) ->
                            dialog.dismiss())
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialogInterface -> {
                        // Every exit (OK, Back or any other dismissal) reaches this listener. It
                        // stops ArielaService, starts the dashboard and finishes the host
                        // activity.
                        dialogInterface.dismiss();
                        Intent intent = new Intent(mActivity, ArielaService.class);
                        mActivity.stopService(intent);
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

    /**
     * Token counterpart of the interface method, called only from retrieveBearerAuth once an
     * access_token has been parsed.
     */
    private void onConnectionSucceeded(final String accessToken) {
        runOnUiThread(() -> {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            Log.e(TAG, "Wifi network = " + Utils.getSharedStringValue(mActivity, "server_wifi_network_key", ""));
            Log.e(TAG, "Server key = " + Utils.getSharedStringValue(mActivity, "server_wifi_network_key", ""));
            // If no Wi-Fi network name is saved, the server address is also copied to
            // "ha_server_external_key". For example, with "server_wifi_network_key" empty and
            // "ha_server_key" equal to S, the external key becomes S. When a name is saved, the
            // external key is left unchanged.
            if (TextUtils.isEmpty(Utils.getSharedStringValue(mActivity, "server_wifi_network_key", ""))) {
                Utils.setSharedValue(mActivity, "ha_server_external_key",
                        Utils.getSharedStringValue(mActivity, "ha_server_key", ""));
            }

            // The access token goes into the password slot, and both flags are set to true to mark
            // token access.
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
                        // This is the same exit as the password path: any dismissal stops the
                        // service, opens the dashboard and finishes the activity.
                        dialogInterface.dismiss();
                        Intent intent = new Intent(mActivity, ArielaService.class);
                        mActivity.stopService(intent);
                        Intent intent1 = new Intent(mActivity, DashboardActivity.class);
                        mActivity.startActivity(intent1);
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

    @Override
    public void onConnectionStarted() {
        runOnUiThread(() -> {
            // A new spinner is built on every attempt. Touches outside it are ignored, so it stays
            // up until a result handler or onPause closes it.
            mLoadingDialog = new ProgressDialog(mActivity);
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
            mLoadingDialog.setIndeterminate(true);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.show();
        });
    }

    /**
     * First step of the chain. It posts a JSON body to S/auth/login_flow and passes the returned
     * flow_id, along with the credentials, to testLogin. The call is enqueued, so this method
     * returns at once and the outcome arrives on an OkHttp thread.
     */
    private void dologinflow(String userName, String userPassword) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "dologinFlow: called");
        // Called from the click handler on the UI thread, so the spinner exists before any failure
        // or success handler tries to dismiss it.
        onConnectionStarted();
        try {

            JSONObject jsonObject = new JSONObject();
            // For address S, client_id is S + "/" and redirect_uri is S + "/?auth-callback".
            // testLogin and retrieveBearerAuth repeat the same client_id.
            jsonObject.put("client_id", mServerAddress + "/");
            jsonObject.put("redirect_uri", mServerAddress + "/?auth-callback");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("homeassistant");
            jsonArray.put(null);
            // handler is a two-element array: a fixed provider name followed by a null entry.
            jsonObject.put("handler", jsonArray);


            OkHttpClient okHttpClient = ApiHTTPClient.getHTTPClient(mActivity);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            String url = mServerAddress + "/auth/login_flow";

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                    onConnectionFailed();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The body is null-checked, and a response without one counts as a failure.
                    InputStream inputStream = null;
                    if (response.body() != null) {
                        inputStream = response.body().byteStream();
                    }

                    if (inputStream == null) {
                        onConnectionFailed();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        byte[] bytes = new byte[8192];
                        int count;
                        // Reads until read() returns -1. Each chunk of up to 8192 bytes is decoded
                        // with the platform default charset and appended.
                        while ((count = inputStream.read(bytes)) != -1) {
                            String readString = new String(bytes, 0, count);
                            sb.append(readString);
                        }

                        inputStream.close();

                        String message = sb.toString();
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "onResponse: message = " + message);
                        try {

                            // The HTTP status is not inspected. A reply fails only if it is not
                            // JSON or has no flow_id, because getString throws JSONException for a
                            // missing key.
                            JSONObject jsonObject = new JSONObject(message);

                            Log.e(TAG, "flow_id = " + jsonObject.getString("flow_id"));

                            // flow_id becomes the last path segment of the next request. For
                            // example, flow_id "f1" targets S/auth/login_flow/f1.
                            testLogin(jsonObject.getString("flow_id"), userName,
                                    userPassword);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            onConnectionFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures that happen while building the JSON or the request, such as an
            // address that url() cannot parse.
            Log.e(TAG, "doLoginFlow: exception = " + e.toString());
            onConnectionFailed();

        }

    }

    /**
     * Final step. It exchanges the code from testLogin for a token at S/auth/token. Unlike the two
     * JSON requests, this one sends a form-encoded body with grant_type authorization_code and the
     * same client_id.
     */
    private void retrieveBearerAuth(String code) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveBearerAuth: called");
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
                    Log.e(TAG, "retrieveBearerAuth: exception = " + e.toString());
                    onConnectionFailed();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    StringBuilder sb = new StringBuilder();
                    InputStream inputStream = null;
                    if (response.body() != null) {
                        inputStream = response.body().byteStream();
                    }

                    if (inputStream == null) {
                        onConnectionFailed();
                    } else {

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

                            // A reply without access_token throws JSONException and ends in
                            // onConnectionFailed. With a token, the private single-argument
                            // onConnectionSucceeded stores it.
                            String token = jsonObject.getString("access_token");
                            Log.e(TAG, "onResponse: token received");
                            onConnectionSucceeded(token);

                        } catch (JSONException e) {
                            Log.e(TAG, "onResponse: " + e.toString());
                            onConnectionFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            onConnectionFailed();
        }
    }

    /**
     * Second step. It posts the user name and password, together with client_id, to the flow that
     * dologinflow opened.
     */
    private void testLogin(String flowId, String userName, String userPassword) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "testLogin: called");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client_id", mServerAddress + "/");
            jsonObject.put("username", userName);
            jsonObject.put("password", userPassword);

            OkHttpClient okHttpClient = ApiHTTPClient.getHTTPClient(mActivity);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
            String url = mServerAddress + "/auth/login_flow/" + flowId;

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                    onConnectionFailed();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    InputStream inputStream = null;
                    if (response.body() != null) {
                        inputStream = response.body().byteStream();
                    }

                    if (inputStream == null) {
                        onConnectionFailed();
                    } else {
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

                            // The "result" field is passed on as the authorization code. A reply
                            // without it throws JSONException, so it shows the failure dialog
                            // instead of starting a token request.
                            retrieveBearerAuth(jsonObject.getString("result"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            onConnectionFailed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "onReceive: exception = " + e.toString());
            onConnectionFailed();

        }
    }

    @Override
    protected int getLayoutRes() {
        // The click handler dereferences editPassword and editUserName without null checks, so
        // this layout must define both.
        return R.layout.fragment_ariela_setup_credentials;
    }
}
