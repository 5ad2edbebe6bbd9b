/*
 * Collects MQTT broker addresses and credentials, pre-filled from shared settings, and tests them
 * through the service client before saving them. A button click shows a spinner and checks the
 * local address; the service reports back through an IMQTTSetupListener stub, and each result is
 * moved onto the UI thread. A successful local check saves the credentials and local address and,
 * when an external address was entered, chains a second check for it with isLocal false. Only the
 * last successful check in that chain shows the success dialog and enables the MQTT add-on; a
 * failure shows an error dialog naming the address that failed.
 */
package com.zenmedor.ariela.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.IMQTTSetupListener;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ServiceClient;

public class MQTTClientSetupFragment extends BaseConfigFragment {

    private final static String TAG = Utils.makeTAG(MQTTClientSetupFragment.class);

    private ServiceClient mClient;
    private ProgressDialog mLoadingDialog;

    private EditText mLocalIpEntry;
    private EditText mExternalIPEntry;
    private EditText mUsernameEntry;
    private EditText mPasswordEntry;

    public MQTTClientSetupFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onViewCreated() {
        mClient = ServiceClient.getInstance(mActivity);
        mLocalIpEntry = findViewById(R.id.localIpEntry);
        mExternalIPEntry = findViewById(R.id.externalIPEntry);
        mUsernameEntry = findViewById(R.id.usernameEntry);
        mPasswordEntry = findViewById(R.id.passwordEntry);

        mLocalIpEntry.setText(Utils.getSharedStringValue(mActivity, "setting_mqtt_local_address", ""));
        mExternalIPEntry.setText(Utils.getSharedStringValue(mActivity, "setting_mqtt_external_address", ""));
        mUsernameEntry.setText(Utils.getSharedStringValue(mActivity, "setting_mqtt_username", ""));
        mPasswordEntry.setText(Utils.getSharedStringValue(mActivity, "setting_mqtt_password", ""));

        Button checkConnectionBtn = findViewById(R.id.btnCheckConnection);

        if (checkConnectionBtn != null) {
            checkConnectionBtn.setOnClickListener(v -> {
                // Without a service client the click only logs and does nothing else.
                if (mClient == null) {
                    Log.e(TAG, "onCheckConnection: null service client");
                    return;
                }

                showLoadingDialog();

                // The check always starts with the local address; the external one is tried only
                // after it succeeds.
                checkLocalConnection(mLocalIpEntry.getText().toString(), mUsernameEntry.getText().toString(), mPasswordEntry.getText().toString(), true);

            });
        }
    }

    private void showLoadingDialog() {

        // A fresh spinner replaces the field on each call, and touching outside it does not close
        // it.
        mLoadingDialog = new ProgressDialog(mActivity);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(getString(R.string.connecting_please_wait));
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * localNetwork picks the message: true for the local address, false for the external one.
     */
    private void onMQTTConnectionFailed(boolean localNetwork) {

        dismissLoadingDialog();

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.connection_server_failed)
                .setMessage(localNetwork ? R.string.mqtt_connection_failed : R.string.mqtt_connection_external_failed)
                .setPositiveButton(R.string.ok_text, (dialog, which) -> dialog.dismiss())
                .setIcon(R.drawable.halogo)
                .setOnDismissListener(DialogInterface::dismiss)
                .setOnKeyListener((dialog, keyCode, event) -> {
                    // Back closes the dialog and returns true, so the key is consumed.
                    if (keyCode == KeyEvent.KEYCODE_BACK){
                        dialog.dismiss();
                        return true;
                    }

                    return false;
                }).show();
    }

    private void onMQTTLocalConnectionSucceeded(String mqttAddress, String username, String password, boolean localEntry) {

        dismissLoadingDialog();

        // Empty or null inputs are stored as empty strings.
        Utils.setSharedValue(mActivity, "setting_mqtt_username", TextUtils.isEmpty(username) ? "" : username);
        Utils.setSharedValue(mActivity, "setting_mqtt_password", TextUtils.isEmpty(password) ? "" : password);

        // The address is saved under the local or the external key, depending on which check
        // succeeded.
        if (localEntry)
            Utils.setSharedValue(mActivity, "setting_mqtt_local_address", TextUtils.isEmpty(mqttAddress) ? "" : mqttAddress);
        else
            Utils.setSharedValue(mActivity, "setting_mqtt_external_address", TextUtils.isEmpty(mqttAddress) ? "" : mqttAddress);

        // After a local success with an external address present, the external check runs next and
        // this call returns without a dialog. That check's success re-enters here with localEntry
        // false, so two passing checks give one success dialog.
        if (localEntry && !TextUtils.isEmpty(mExternalIPEntry.getText())){
            checkLocalConnection(mExternalIPEntry.getText().toString(), mUsernameEntry.getText().toString(), mPasswordEntry.getText().toString(), false);
            return;
        }

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.connection_success_text)
                .setMessage(R.string.mqtt_connection_succeeded)
                .setPositiveButton(R.string.ok_text, (dialog, which) -> dialog.dismiss())
                .setIcon(R.drawable.halogo)
                .setOnDismissListener(DialogInterface::dismiss)
                .setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK){
                        dialog.dismiss();
                        return true;
                    }

                    return false;
                }).show();

        // The add-on is enabled only after every entered address has passed, since the chained
        // path returns before reaching this.
        mClient.enableServiceAddon(true, ArielaService.ADDON_MQTT);
    }

    /**
     * Passes the values to the service. The callback may run off the main thread, so both outcomes
     * are posted to the UI thread, and the same isLocal is carried through to choose the right key
     * or message.
     */
    private void checkLocalConnection(String address, String username, String password, boolean isLocal) {
        mClient.checkMQTTCredentials(address, username, password, new IMQTTSetupListener.Stub() {
            @Override
            public void onReceiveSetupInfo(boolean result) {
                if (!result) {
                    runOnUiThread(() -> onMQTTConnectionFailed(isLocal));
                } else {
                    runOnUiThread(() -> onMQTTLocalConnectionSucceeded(address, username, password, isLocal));
                }
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_mqtt_setup;
    }
}
