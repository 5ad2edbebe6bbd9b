/*
 * Acts as the startup screen: it checks that a server is configured, tests the connection, and
 * opens the dashboard on success. onCreate sets the theme and debug mode and updates the security
 * provider. The debug package first requests storage permission, and initializeSplash runs either
 * directly or from the permission result. initializeSplash starts an HAConnectionTester whose
 * callbacks lead to the dashboard, a failure dialog, or, when no address is stored, a dialog that
 * leads to setup. mBackPressed records whether the activity has left the foreground and gates
 * dialogs and navigation. mButtonPressed tells the dismiss listeners whether a button closed the
 * dialog.
 */
package com.zenmedor.ariela;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.zenmedor.ariela.common.HAServer;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.DashboardWallActivity;
import com.zenmedor.arielacore.common.DBSettings;
import com.zenmedor.arielacore.common.HAConnectionTester;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArielaSplashActivity extends AppCompatActivity implements HAConnectionTester.IConnectionTester{

    private static final String TAG = Utils.makeTAG(ArielaSplashActivity.class);
    /**
     * True from onPause or onBackPressed until the next onResume.
     */
    private boolean mBackPressed=false;
    private AlertDialog mNoServerConfigured=null;
    private AlertDialog mServerFailed=null;
    private String mServerPassword,mServerAddress;
    /**
     * Shared by both dialogs: a button sets it before dismissing, so the dismiss listener does not
     * finish the activity a second time.
     */
    private boolean mButtonPressed = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this);
        setContentView(R.layout.activity_hasplash);
        String pkgName = getApplicationContext().getPackageName();
        // Debug mode is on for the debug package, or when it was already enabled.
        Utils.enableDebugMode(this,("com.zenmedor.arieladebug".equals(pkgName)||Utils.isDebugModeEnabled(this)));
        // Failures to update the provider are only printed, and startup continues.
        try {
            // Update the security provider through Google Play services
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();

        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates a non-recoverable error; the ProviderInstaller is not able
            // to install an up-to-date Provider.
            e.printStackTrace();
        }
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Only the debug package asks for storage permissions first; request code 111 is matched
        // in onRequestPermissionsResult.
        if("com.zenmedor.arieladebug".equals(pkgName)) {
            if (Utils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this) &&
                    Utils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                Log.e(TAG, "application has STORAGE permission");
                initializeSplash();
            } else {
                Log.e(TAG, "application don't have STORAGE permission.Requesting it.");
                Utils.requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        this, 111);
            }
        }else{
            initializeSplash();
        }

        ImageView logo = (ImageView)findViewById(R.id.haLogoImg);
        // One animation instance drives both logo images.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left);
        logo.startAnimation(animation);
        ImageView logo2 = (ImageView)findViewById(R.id.halogo_image);
        logo2.startAnimation(animation);
    }

    /**
     * Builds the server list from the JSON array stored in the common settings, marking as checked
     * the entry whose database matches the current server.
     */
    private void showChangeServerDialog() {
        ArrayList<HAServer> mServers = new ArrayList<>();
        DBSettings settings = new DBSettings(this,"CommonSettings.db");
        String servers = settings.getStringProperty("setting_common_ha_servers","");
        String currentServer = settings.getStringProperty("setting_common_ha_server","");
        try {
            // With nothing stored, a single default entry pointing at ArielaSettings.db is written
            // and selected.
            if (TextUtils.isEmpty(servers)) {
                JSONArray serversJSON = new JSONArray();
                JSONObject defServer = new JSONObject();
                defServer.put("server_name", getResources().getString(R.string.default_text));
                defServer.put("server_db", "ArielaSettings.db");
                serversJSON.put(defServer);
                settings.setStringProperty("setting_common_ha_servers", serversJSON.toString());
                settings.setStringProperty("setting_common_ha_server", "ArielaSettings.db");
            }
            JSONArray serversJSON = new JSONArray(servers);
            for (int i = 0; i < serversJSON.length(); i++) {
                //Get server object
                JSONObject server = serversJSON.getJSONObject(i);
                if (server != null) {
                    String name = server.getString("server_name");
                    String db = server.getString("server_db");
                    boolean checked = currentServer.equals(db);
                    mServers.add(new HAServer(name, db, checked));
                }
            }

        }catch(JSONException ex){
            ex.printStackTrace();
            Log.e(TAG, "initServersList: exception = " + ex.toString());
        }

        // Whenever no server could be read, a default entry is added so the list is never only the
        // create item.
        if (TextUtils.isEmpty(servers)||mServers.isEmpty()){
            mServers.add(new HAServer(getResources().getString(R.string.default_text), "ArielaSettings.db", true));
        }

        // Inserting the create entry at index 0 makes the dialog position equal the mServers
        // index: with stored servers A and B the items are [create, A, B], and tapping 2 picks B.
        mServers.add(0,new HAServer(getResources().getString(R.string.create_server_text), "ArielaSettings.db", true));

        CharSequence[] items = new CharSequence[mServers.size()];
        for(int i=0;i<mServers.size();i++)
            items[i] = mServers.get(i).getName();

        AlertDialog.Builder builder = new AlertDialog.Builder(ArielaSplashActivity.this);
        // Cancelling the chooser ends the splash.
        builder.setOnCancelListener(dialog-> {ArielaSplashActivity.this.finish();});
        builder.setTitle(R.string.switch_server_title);
        builder.setItems(items,  (dialog, which) -> {
            if (which == 0) {
                // Opens server management as fragment 8 and leaves the splash running.
                Intent manageServers = new Intent(ArielaSplashActivity.this,BaseFragmentActivity.class);
                manageServers.putExtra ("extra_title",   getResources().getString (R.string.home_assistant_servers));
                manageServers.putExtra ("extra_fragment_id",    8);
                ArielaSplashActivity.this.startActivity(manageServers);
            }else {
                HAServer selServer = mServers.get(which);
                DBSettings settings1 = new DBSettings(ArielaSplashActivity.this, "CommonSettings.db");
                // Saves the chosen database as the current server and calls closeCurrentDB. A
                // fresh splash is then started, so the test runs again with the new server's
                // settings.
                settings1.setStringProperty("setting_common_ha_server", selServer.getServerDB());
                com.zenmedor.arielacore.common.Utils.closeCurrentDB();
                Intent intent = new Intent(ArielaSplashActivity.this, ArielaSplashActivity.class);
                ArielaSplashActivity.this.startActivity(intent);
                ArielaSplashActivity.this.finish();
            }
        });
        builder.show();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the activity as out of the foreground, so pending dialogs and the delayed
        // dashboard launch hold back.
        mBackPressed = true;
    }
    @Override
    public void onResume() {
        super.onResume();
        mBackPressed = false;
    }
    @Override
    public void onDestroy() {
        // Dismissing showing dialogs before destruction keeps their windows from leaking.
        if(mNoServerConfigured!=null&&mNoServerConfigured.isShowing())
            mNoServerConfigured.dismiss();
        if(mServerFailed!=null&&mServerFailed.isShowing())
            mServerFailed.dismiss();
        super.onDestroy();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch(requestCode){
            case 111:
            {
                // An empty result array leaves granted true.
                boolean granted = true;
                for(int i=0;i<grantResults.length;i++){
                    if(grantResults[i]!= PackageManager.PERMISSION_GRANTED)
                        granted = false;
                }
                // Both outcomes run initializeSplash, so startup continues whether or not storage
                // access was granted.
                if(granted) {
                    initializeSplash();
                }else {
                    initializeSplash();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super so the delayed success handler does not open the dashboard after the
        // user has backed out.
        mBackPressed = true;
        super.onBackPressed();
    }
    private void initializeSplash(){
        // The raw stored address only decides whether a server is configured at all; the test
        // below uses Utils.getServerURL instead.
        mServerAddress = Utils.getSharedStringValue(this, "ha_server_key", "");
        // The password is read here once and reused by the try-again button.
        mServerPassword = Utils.getSharedStringValue(this,"ha_server_password_key","");
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onCreate: server address = " + mServerAddress);
        if (TextUtils.isEmpty(mServerAddress)){
            showServerNotConfiguredDialog();
        } else {
            mServerAddress = Utils.getServerURL(this);
            boolean hasTokenAccess = Utils.getSharedBooleanValue(this,"has_server_token_access",false);
            if(com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.d(TAG, "server address = " + mServerAddress + " token auth = " + hasTokenAccess);
            HAConnectionTester connectionTester = new HAConnectionTester(this, hasTokenAccess, mServerAddress, mServerPassword, this);
            connectionTester.start();
        }
    }

    private void showServerNotConfiguredDialog() {
        // No dialog is shown once the user has left or the activity is finishing.
        if(!mBackPressed&&!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.server_not_configured_text)
                    .setMessage(R.string.server_not_configured_message_text)
                    .setNegativeButton(R.string.configure_text, (dialog, which) -> {
                        mButtonPressed = true;
                        dialog.dismiss();
                        Intent configure = new Intent(this, BaseFragmentActivity.class);
                        configure.putExtra("extra_title", getResources().getString(R.string.intro_text));
                        configure.putExtra("extra_fragment_id", 4);
                        startActivity(configure);
                        finish();
                    })
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialog -> {
                        dialog.dismiss();
                        // Closing by any means other than the configure button ends the splash.
                        if(!mButtonPressed)
                            finish();
                    })
                    .setOnKeyListener((dlgInterface, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dlgInterface.dismiss();
                            finish();
                            return true;
                        }
                        return false;
                    });
            mNoServerConfigured = builder.show();
            // Reset after show so each new dialog starts with the flag cleared.
            mButtonPressed = false;
        }
    }

    private void onServerConnectionFailed(){
        if(!mBackPressed&&!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connection_server_failed)
                    .setMessage(R.string.connection_server_failed_splash)
                    .setPositiveButton(R.string.try_again_text, (dialog, which) -> {
                        mButtonPressed = true;
                        dialog.dismiss();
                        // Try again re-reads the server URL and token flag, but keeps the password
                        // read in initializeSplash. Another failure shows a new copy of this
                        // dialog.
                        mServerAddress = Utils.getServerURL(this);
                        boolean hasTokenAccess = Utils.getSharedBooleanValue(this,"has_server_token_access",false);
                        if(com.zenmedor.arielacore.common.Utils.DEBUG)
                            Log.d(TAG, "server address = " + mServerAddress + " token auth = " + hasTokenAccess);
                        HAConnectionTester connectionTester = new HAConnectionTester(this, hasTokenAccess, mServerAddress, mServerPassword, this);
                        connectionTester.start();
                    })
                    .setNeutralButton(R.string.choose_text, (dialog, which) -> {
                        mButtonPressed = true;
                        dialog.dismiss();
                        // Lets the user switch to another stored server instead of retrying this
                        // one.
                        showChangeServerDialog();
                    })
                    .setNegativeButton(R.string.configure_text, (dialog, which) -> {
                        mButtonPressed = true;
                        dialog.dismiss();
                        Intent configure = new Intent(this, BaseFragmentActivity.class);
                        configure.putExtra("extra_title", getResources().getString(R.string.intro_text));
                        configure.putExtra("extra_fragment_id", 4);
                        startActivity(configure);
                        finish();
                    })
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialog -> {
                        dialog.dismiss();
                        if (!mButtonPressed)
                            finish();
                    })
                    .setOnKeyListener((dlgInterface, keyCode, event) -> {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dlgInterface.dismiss();
                            finish();
                            return true;
                        }
                        return false;

                    });
            mServerFailed = builder.show();
            mButtonPressed = false;
        }
    }

    @Override
    public void onConnectionFailed() {
        // The tester may call this off the UI thread, so the dialog is built through
        // runOnUiThread.
        runOnUiThread(this::onServerConnectionFailed);
    }

    /**
     * Empty: the splash shows no loading dialog of its own while the test runs.
     */
    @Override
    public void onConnectionStarted() {

    }

    @Override
    public void onConnectionSucceeded(String address,String password) {
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onConnectionSucceeded: called");
        runOnUiThread(()->{
            // The no-argument Handler uses the current thread's looper, which is the UI thread
            // here because this runs inside runOnUiThread. The dashboard therefore opens about
            // 1000 ms after success.
            new Handler().postDelayed(() -> {
                if(com.zenmedor.arielacore.common.Utils.DEBUG)
                    Log.d(TAG, "run: called: back pressed = " + mBackPressed);
                // Goes ahead if the activity is still in the foreground, or if it paused only
                // because the screen went off.
                if (!mBackPressed || !getScreenIsOn()) {
                    if (isFinishing()) {
                        Log.e(TAG, "onConnectionSucceeded: activity is finishing");
                        return;
                    }
                    // Android TV devices get the wall dashboard, and other devices get the regular
                    // one.
                    startActivity(new Intent(this, Utils.isRunningAndroidTV(this)?DashboardWallActivity.class:DashboardActivity.class));
                    finish();
                }
            }, (long)1000);
        });
    }

    private boolean getScreenIsOn(){
        // From API 20, the screen counts as on if any display is not STATE_OFF; with an internal
        // display off and an external one on, the result is true.
        if (Build.VERSION.SDK_INT>=20) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            boolean screenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
            return screenOn;
        }else{
            // Older releases fall back to PowerManager.isScreenOn.
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            return powerManager.isScreenOn();
        }
    }

}
