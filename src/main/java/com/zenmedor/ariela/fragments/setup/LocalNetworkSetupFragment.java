/*
 * Walks the user through a home-network setup in four steps on one screen: home Wi-Fi name,
 * optional client certificate, internal server address and external server address. The four step
 * layouts sit in the same view, and only their visibility changes as buttons advance or go back;
 * mCurrentSetupScreen tracks the step for the info dialog. Choices are saved right away as shared
 * values. Each address is checked by a background HAServerConnectionTester whose outcome comes
 * back on the UI thread as a success or failure dialog. A confirmed external address, or skipping
 * it, opens HASetupServerCredentials. The two dialog fields are shared by the tester callbacks and
 * onPause.
 */
package com.zenmedor.ariela.fragments.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.obsez.android.lib.filechooser.ChooserDialog;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.common.ApiHTTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses mActivity, findViewById, runOnUiThread and addAndShowFragment without declaring them here,
 * so they come from the superclass chain.
 */
public class LocalNetworkSetupFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(LocalNetworkSetupFragment.class);

    /**
     * Request code for the Wi-Fi chooser activity; onActivityResult matches it to copy the chosen
     * network name into the field.
     */
    private static final int REQUEST_WIFI_CHOOSE = 1;

    private RelativeLayout mWifiLayout;
    private RelativeLayout mIPLayout;
    private RelativeLayout mLayoutServerExternal;
    private RelativeLayout mCertificateLayout;
    private TextInputEditText mEditWifiName;
    private EditText mEditCertificate;
    /**
     * Spinner shown while a connection test runs; the tester creates it on the UI thread and the
     * result handlers dismiss it.
     */
    private ProgressDialog mLoadingDialog;

    private TextView mTitleBig;
    private TextView mTitleSummary;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_ariela_setup_localnetwork;
    }

    /**
     * Dismisses and clears any progress or result dialog so none stays attached while the fragment
     * is paused; the result handlers check for null before dismissing again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        if (mServerFoundDialog != null && mServerFoundDialog.isShowing()) {
            mServerFoundDialog.dismiss();
            mServerFoundDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled chooser leaves the typed name unchanged.
        if(requestCode == REQUEST_WIFI_CHOOSE && resultCode == Activity.RESULT_OK){
            if(data != null && data.hasExtra("extra_wifi_network")){
                mEditWifiName.setText(data.getStringExtra("extra_wifi_network"));
            }
        }
    }

    /**
     * Current step: 0 Wi-Fi, 1 certificate, 2 internal address, 3 external address; only the info
     * button reads it to choose its message.
     */
    private int mCurrentSetupScreen = 0;

    /**
     * Both arguments are string resource ids; selecting the summary view lets a marquee-style
     * summary scroll.
     */
    private void setHeaderText(int title, int summary){
        mTitleBig.setText(title);
        mTitleSummary.setText(summary);
        mTitleSummary.setSelected(true);
    }

    @Override
    protected void onViewCreated() {
        mTitleBig = findViewById(R.id.headerTitleBig);
        mTitleSummary = findViewById(R.id.headerTitleSummary);
        Button previousBtn = findViewById(R.id.btnPrevious);
        if(previousBtn != null){
            // From the external step, back returns to the internal address step; from the internal
            // step it returns to the Wi-Fi step. Any other visible step, including the certificate
            // step, hands back to the activity.
            previousBtn.setOnClickListener(view -> {
                if(mLayoutServerExternal.getVisibility() == View.VISIBLE) {
                    mIPLayout.setVisibility(View.VISIBLE);
                    mLayoutServerExternal.setVisibility(View.GONE);
                    mWifiLayout.setVisibility(View.GONE);
                    mCurrentSetupScreen = 2;
                    setHeaderText(R.string.internal_ip, R.string.internal_ip_summary);
                }
                else{
                    if(mIPLayout.getVisibility() == View.VISIBLE) {
                        mIPLayout.setVisibility(View.GONE);
                        mLayoutServerExternal.setVisibility(View.GONE);
                        mWifiLayout.setVisibility(View.VISIBLE);
                        setHeaderText(R.string.wifi_network, R.string.enter_local_network_info_message);
                    }
                    else{
                        mActivity.onBackPressed();
                    }
                }

            });
        }

        ImageView infoBtn = findViewById(R.id.infoBtn);
        if(infoBtn != null){
            infoBtn.setOnClickListener(view -> {

                int message = R.string.enter_wifi_home_name;

                // Any step value outside 1 to 3 falls to the Wi-Fi help message.
                switch(mCurrentSetupScreen){
                    case 0:
                    default:
                        message = R.string.enter_wifi_home_name;
                        break;
                    case 1:
                        message = R.string.certificate_message_info;
                        break;
                    case 2:
                        message = R.string.local_ip_address_msg;
                        break;
                    case 3:
                        message = R.string.external_ip_address_msg;
                        break;
                }

                AlertDialog.Builder adBuilder = new AlertDialog.Builder(mActivity);
                adBuilder.setTitle(R.string.info_text)
                        .setIcon(R.drawable.halogo)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok_text, (dialog, id) -> {

                        })
                        .show();
            });
        }

        mEditWifiName = findViewById(R.id.editWifiName);

        // Pre-fills the field with the network the device is currently on, or leaves it empty when
        // that name can't be read.
        if(mEditWifiName != null) {
            mEditWifiName.setText(getWiFiName());
        }

        mWifiLayout = findViewById(R.id.layoutWifi);
        mIPLayout = findViewById(R.id.layoutServerLocal);
        mLayoutServerExternal = findViewById(R.id.layoutServerExternal);
        mCertificateLayout = findViewById(R.id.layoutUserCertificate);

        // Only the Wi-Fi step is visible at first.
        mLayoutServerExternal.setVisibility(View.GONE);
        mIPLayout.setVisibility(View.GONE);
        mCertificateLayout.setVisibility(View.GONE);

        Button wifiChoose = findViewById(R.id.btnWiFiChoose);
        if(wifiChoose != null){
            wifiChoose.setOnClickListener(view ->{
                // The chooser runs inside BaseFragmentActivity and sends its pick back through
                // onActivityResult under REQUEST_WIFI_CHOOSE.
                Intent wifiChooseIntent = new Intent(mActivity, BaseFragmentActivity.class);
                wifiChooseIntent.putExtra("extra_fragment_id", 5);
                wifiChooseIntent.putExtra("extra_title", mActivity.getResources().getString(R.string.home_wifi_network_choose));
                startActivityForResult(wifiChooseIntent, REQUEST_WIFI_CHOOSE);
            });
        }

        Button btnWifiContinue = findViewById(R.id.btnWiFiOk);

        if(btnWifiContinue != null){
            btnWifiContinue.setOnClickListener(view ->{

                // An empty name blocks moving on and shows a hint on the main card, if that card
                // exists.
                if(TextUtils.isEmpty(mEditWifiName.getText())){
                    View parent = findViewById(R.id.cardMain);

                    if(parent != null) {
                        Snackbar snackbar = Snackbar.make(parent, R.string.please_enter_wifi_name, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }

                    return;
                }

                String ssid = mEditWifiName.getText().toString();

                if(com.zenmedor.arielacore.common.Utils.DEBUG){
                    Log.d(TAG,"setOnItemClickListener : wifi name = " + ssid);
                }

                // The name is saved, then read back only so the debug log shows what was stored.
                Utils.setSharedValue(mActivity,"server_wifi_network_key",ssid);

                String check = Utils.getSharedStringValue(mActivity,"server_wifi_network_key","");

                if(com.zenmedor.arielacore.common.Utils.DEBUG){
                    Log.d(TAG,"setOnItemClickListener: set SSID = " + check);
                }

                try{
                    // Clears the home-zone list before rebuilding it, so an exception while
                    // building leaves it empty instead of holding an older list. For a network
                    // named Home the stored value becomes [{"wifi":"Home","zone":"zone.home"}].
                    Utils.setSharedValue(mActivity,"ha_home_zone_networks","");
                    String ssidHome = Utils.getSharedStringValue(mActivity,"server_wifi_network_key","");
                    if(!TextUtils.isEmpty(ssidHome)){
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("wifi",ssidHome);
                        jsonObject.put("zone", "zone.home");
                        jsonArray.put(jsonObject);

                        Utils.setSharedValue(mActivity,"ha_home_zone_networks",jsonArray.toString());
                    }
                }
                catch(Exception ex){
                    Log.e(TAG,"exception while trying to set home networks = " + ex.toString());
                }

                // Moves on to the certificate step.
                mWifiLayout.setVisibility(View.GONE);
                mCertificateLayout.setVisibility(View.VISIBLE);
                mCurrentSetupScreen = 1;
                setHeaderText(R.string.certificate_text,R.string.choose_certificate);
            });
        }

        mEditCertificate = findViewById(R.id.editCertificate);

        Button btnSearchCertificate = findViewById(R.id.btnSearchCertificate);
        TextView certificateHelp = findViewById(R.id.certificatePathTextView);

        // From Android P onward, the help text shows the app's own documents folder as the place
        // to copy a certificate; on older versions the help text is hidden.
        if(certificateHelp != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)){
            String defaultStartPath = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            String formatted = String.format(mActivity.getResources().getString(R.string.copy_certificate_text),defaultStartPath);
            certificateHelp.setText(formatted);
        }
        else if(certificateHelp != null){
            certificateHelp.setVisibility(View.GONE);
        }

        if(btnSearchCertificate != null){

            // Below Android P the chooser gets an empty start path.
            String defaultStartPath = "";

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                defaultStartPath = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            }

            final String startPath = defaultStartPath;

            btnSearchCertificate.setOnClickListener(view -> {

                ChooserDialog dialog = new ChooserDialog(mActivity);
                // The chooser lists only files ending in pfx, crt or p12.
                dialog.withFilter(false, false, "pfx","crt","p12")

                        .withStartFile(startPath)
                        .withResources(R.string.choose_certificate, R.string.title_choose, R.string.dialog_cancel)
                        .withChosenListener((path, pathFile) -> {

                            if (pathFile != null && pathFile.exists()) {
                                mEditCertificate.setText(path);

                                // Every chosen certificate is copied to one fixed cache file,
                                // whatever its extension, and any earlier copy is deleted first.
                                // Later steps point to this copy, not to the original file.
                                File customCertificateFile = new File(mActivity.getCacheDir() + File.separator + "user_custom_certificate.pfx");

                                if (customCertificateFile.exists()) {
                                    customCertificateFile.delete();
                                }

                                try {
                                    copyFile(pathFile, customCertificateFile);
                                } catch (IOException ex) {
                                    Log.e(TAG, "onChoosePath: exception = " + ex.toString());
                                }
                            }
                            else{
                                // A missing file empties the field, so Continue then stores an
                                // empty certificate path.
                                mEditCertificate.setText("");
                            }

                            Log.e(TAG, "onChoosePath = " + path + " pathFile = " + (pathFile != null ? pathFile.getAbsolutePath() : null));
                        })
                        .build()
                        .show();

            });
        }

        EditText certificatePass = findViewById(R.id.editCertificatePassword);

        Button btnCertificateContinue = findViewById(R.id.btnCertificateContinue);

        if(btnCertificateContinue != null){
            btnCertificateContinue.setOnClickListener(view -> {

                // The stored path stays empty unless a certificate was picked, and then points to
                // the cached copy.
                String certificatePath = "";

                if(!TextUtils.isEmpty(mEditCertificate.getText())) {
                    certificatePath = mActivity.getCacheDir() + File.separator + "user_custom_certificate.pfx";
                }

                // The password is trimmed and saved even when no certificate was chosen.
                Utils.setSharedValue(mActivity, "setting_key_certificate_password", certificatePass.getText().toString().trim());
                Utils.setSharedValue(mActivity, "setting_key_pcks_certificate", certificatePath);

                mCertificateLayout.setVisibility(View.GONE);
                mIPLayout.setVisibility(View.VISIBLE);
                mCurrentSetupScreen = 2;
                setHeaderText(R.string.internal_ip, R.string.internal_ip_summary);
            });
        }

        Button btnCertificateSkip = findViewById(R.id.btnSkipCertificate);

        if(btnCertificateSkip != null){
            btnCertificateSkip.setOnClickListener(view -> {

                // Skipping clears both the certificate path and its password, so nothing from an
                // earlier attempt remains.
                Utils.setSharedValue(mActivity, "setting_key_pcks_certificate", "");
                Utils.setSharedValue(mActivity, "setting_key_certificate_password", "");

                mCertificateLayout.setVisibility(View.GONE);
                mIPLayout.setVisibility(View.VISIBLE);
                mCurrentSetupScreen = 2;
                setHeaderText(R.string.internal_ip, R.string.internal_ip_summary);
            });
        }

        TextInputEditText localIP = findViewById(R.id.editLocalIP);

        Button connectionCheck = findViewById(R.id.btnConnectionCheck);
        if(connectionCheck != null){
            connectionCheck.setOnClickListener(view ->{

                // Each click starts a new tester thread; false marks this as the internal address,
                // which success stores under "ha_server_key".
                String address = "";

                if(!TextUtils.isEmpty(localIP.getText())){
                    address = localIP.getText().toString().trim();
                }

                // The trimmed text is passed through Utils.removeEndCharacter with '/' before
                // testing.
                address = Utils.removeEndCharacter(address,'/');

                HAServerConnectionTester tester = new HAServerConnectionTester(address,false);
                tester.start();
            });
        }

        Button skipIP = findViewById(R.id.btnSkip);

        if(skipIP != null){
            skipIP.setOnClickListener(view->{
                // Skipping the external step clears any saved external address and opens the
                // credentials screen.
                Utils.setSharedValue(mActivity, "ha_server_external_key", "");
                addAndShowFragment(new HASetupServerCredentials());
            });
        }


        EditText externalIP = findViewById(R.id.editExternIP);

        Button checkExternalIP = findViewById(R.id.btnExternIPCheck);
        if(checkExternalIP != null){
            checkExternalIP.setOnClickListener(view ->{

                String address = "";

                if(!TextUtils.isEmpty(externalIP.getText())){
                    address = externalIP.getText().toString().trim();
                }

                address = Utils.removeEndCharacter(address,'/');

                // true marks this as the external address, which success stores under
                // "ha_server_external_key" before opening the credentials screen.
                HAServerConnectionTester tester =  new HAServerConnectionTester(address,true);
                tester.start();
            });
        }

        // Sets the header for the first step; the buttons update it later.
        setHeaderText(R.string.wifi_network,R.string.enter_local_network_info_message);
    }

    /**
     * Returns "" when there is no WifiManager, when Wi-Fi is off, when there is no connection
     * info, or when Android reports the "<unknown ssid>" placeholder because the name is not
     * available.
     */
    private String getWiFiName(){
        WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(com.zenmedor.arielacore.common.Utils.DEBUG){
            Log.d(TAG,"getWiFiName: trying to get wifi name from wifi manager");
        }

        String ssidName = "";

        if(wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    ssidName = wifiInfo.getSSID();
                    // getSSID can return the name wrapped in double quotes, and those quotes are
                    // removed before the name is shown.
                    ssidName = Utils.removeDoubleQuotes(ssidName);
                    Log.e(TAG, "getWiFiName: wifiInfo = " + wifiInfo.toString());
                } else {
                    Log.e(TAG, "getWiFiName: null wifiInfo");
                }
            }
            else{
                Log.e(TAG,"getWiFiName: wifi is not enabled");
            }
        }
        else{
            Log.e(TAG,"getWiFiName: null wifi manager");
        }

        if(com.zenmedor.arielacore.common.Utils.DEBUG){
            Log.d(TAG,"getWiFiName: current wifi name = " + ssidName);
        }

        if(!"<unknown ssid>".equalsIgnoreCase(ssidName)){
            return ssidName;
        }

        return "";
    }


    /**
     * Runs the check off the UI thread and posts all dialog work back with runOnUiThread. The HTTP
     * call is enqueued on OkHttp, so this thread ends soon after starting; the outcome arrives
     * later on OkHttp's callback thread.
     */
    private class HAServerConnectionTester extends Thread {
        private final String TAG = Utils.makeTAG(HAServerConnectionTester.class);

        private String mAddress;
        /**
         * Chooses which shared key a confirmed address is saved under, and which step follows.
         */
        private boolean mExternalConfig = false;

        private HAServerConnectionTester(String address, boolean external){
            mAddress = address;
            mExternalConfig = external;
        }

        @Override
        public void run() {

            // An empty address fails at once, before any spinner is shown.
            if(TextUtils.isEmpty(mAddress)){
                Log.e(TAG,"HAServerConnectionTester: invalid address = " + mAddress);
                runOnUiThread(()-> onServerConnectionFailed());
                return;
            }

            // The spinner is posted before the request is built; every later path ends in a result
            // handler that dismisses it.
            runOnUiThread(() ->{
                mLoadingDialog = new ProgressDialog(mActivity);
                mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mLoadingDialog.setMessage(mActivity.getString(R.string.connecting_please_wait));
                mLoadingDialog.setIndeterminate(true);
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.show();
            });

            // Adds the http scheme only when "http" appears nowhere in the address, so addresses
            // that already use https keep their scheme.
            if(!mAddress.contains("http")){
                mAddress = "http://" + mAddress;
            }

            if(com.zenmedor.arielacore.common.Utils.DEBUG){
                Log.d(TAG,"HAServerConnectionTester: connecting to " + mAddress);
            }

            try {

                URL url = new URL(mAddress);

                // no explicit port: use the default one for the scheme
                if(url.getPort() == -1){
                    if(mAddress.startsWith("https")){
                        mAddress = mAddress + ":443";
                    }
                    else {
                        mAddress = mAddress + ":8123";
                    }
                }

                // The client comes from ApiHTTPClient for this activity, and the request is a
                // plain GET to the built address.
                OkHttpClient httpClient = ApiHTTPClient.getHTTPClient(mActivity);
                Request request = new Request.Builder()
                        .url(mAddress)
                        .build();

                // enqueue returns at once, and OkHttp calls exactly one of the two callback
                // methods later on its own thread.
                httpClient.newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException exception) {
                                Log.e(TAG, "HAServerConnectionTester  exception while reaching the address = " + mAddress + " . Error = " + exception.toString());
                                runOnUiThread(()-> onServerConnectionFailed());
                            }

                            @Override
                            public void onResponse(Call call, Response response) {

                                if (response != null) {
                                    // Only 2xx status codes count as success; any other status
                                    // goes to the failure dialog.
                                    if (response.isSuccessful()) {
                                        runOnUiThread(()-> onServerConnectionSucceeded(mAddress,mExternalConfig));
                                    } else {
                                        Log.e(TAG, "HAServerConnectionTester  exception while reaching the address = " + mAddress + " . Error =" + response.toString());
                                        runOnUiThread(()-> onServerConnectionFailed());
                                    }
                                } else {
                                    Log.e(TAG, "onResponse: null response");
                                    runOnUiThread(()-> onServerConnectionFailed());
                                }
                            }
                        });
            }
            catch(Exception ex){
                Log.e(TAG,"HAServerConnectionTester  exception while reaching the address = " + mAddress + " . Error =" + ex.toString());
                runOnUiThread(()-> onServerConnectionFailed());
            }
        }

    }

    /**
     * Holds whichever result dialog is showing; each new result dismisses the previous one first,
     * so at most one result dialog is shown at a time.
     */
    private AlertDialog mServerFoundDialog;

    /**
     * Closes the spinner and any earlier result dialog, then shows a failure message unless the
     * activity is finishing. The user stays on the same step to change the address.
     */
    private void onServerConnectionFailed(){
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        if (mServerFoundDialog != null && mServerFoundDialog.isShowing()) {
            mServerFoundDialog.dismiss();
            mServerFoundDialog = null;
        }

        // Skips building a dialog when the activity is already finishing, since a dialog cannot be
        // shown on a window that is closing.
        if (mActivity.isFinishing()) {
            return;
        }

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(mActivity);

        adBuilder.setTitle(R.string.connection_server_failed)
                .setMessage(R.string.connection_server_failed_message)
                .setPositiveButton(R.string.ok_text, (dialog, id) ->

                        dialog.dismiss()
                )
                .setIcon(R.drawable.halogo)
                .setOnDismissListener(dialog -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                })
                .setOnKeyListener((dialog, keyCode, event) -> {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }

                    return false;
                });

        mServerFoundDialog = adBuilder.create();
        mServerFoundDialog.show();
    }

    /**
     * Nothing is saved until the user presses Continue, so closing the dialog in any other way
     * leaves the address unsaved and the step unchanged.
     */
    private void onServerConnectionSucceeded(String address, boolean external){
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        if (mServerFoundDialog != null && mServerFoundDialog.isShowing()) {
            mServerFoundDialog.dismiss();
            mServerFoundDialog = null;
        }

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(mActivity);

        adBuilder.setTitle(R.string.connection_success_text)
                .setMessage(R.string.connection_success_text_message)
                .setPositiveButton(R.string.continue_text, (dialog, id) -> {
                    dialog.dismiss();

                    // The address passed in already has its scheme and port added, and it goes
                    // through removeEndCharacter again before it is saved.
                    String cleanedAddress = Utils.removeEndCharacter(address,'/');

                    // An internal address is saved as "ha_server_key" and leads to the external
                    // step; an external address is saved as "ha_server_external_key" and leads to
                    // the credentials screen.
                    if(!external) {
                        Utils.setSharedValue(mActivity, "ha_server_key", cleanedAddress);
                        mWifiLayout.setVisibility(View.GONE);
                        mIPLayout.setVisibility(View.GONE);
                        mLayoutServerExternal.setVisibility(View.VISIBLE);
                        mCurrentSetupScreen = 3;
                        setHeaderText(R.string.external_ip, R.string.external_ip_summary);
                    }
                    else{
                        Utils.setSharedValue(mActivity, "ha_server_external_key", cleanedAddress);
                        addAndShowFragment(new HASetupServerCredentials());
                    }
                })
                .setIcon(R.drawable.halogo)
                .setOnDismissListener(DialogInterface::dismiss)
                .setOnKeyListener((dialog, keyCode, event) -> {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }

                    return false;
                });

        mServerFoundDialog = adBuilder.create();
        mServerFoundDialog.show();
    }


    /**
     * Creates the destination's parent folders and the file itself if they are missing, then
     * copies the whole source through file channels. The output stream replaces any existing
     * content, and try-with-resources closes both channels even when the copy throws.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        try (FileChannel source = new FileInputStream(sourceFile).getChannel();
             FileChannel destination = new FileOutputStream(destFile).getChannel()
        ) {
            destination.transferFrom(source, 0, source.size());
        }
    }
}
