/*
 * Lets the user enter an external server address, test it, and save it when the test succeeds. The
 * connect button fills in a default port if none is given and starts an HAConnectionTester, with
 * this activity as its callback. The tester's callbacks move their work onto the UI thread with
 * runOnUiThread. Those callbacks share mLoadingDialog: it is created when the test starts and
 * dismissed when it fails, succeeds, or the activity pauses. The clear button blanks the stored
 * external address without running a test.
 */
package com.zenmedor.ariela;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.common.HAConnectionTester;

import java.net.URL;

public class ArielaExternalSetupActivity extends AppCompatActivity implements HAConnectionTester.IConnectionTester {
    private ProgressDialog mLoadingDialog;
    //App tag for Logging
    private static final String TAG = Utils.makeTAG(ArielaExternalSetupActivity.class);
    /**
     * Read once in onCreate and passed unchanged to every connection test started from this
     * screen.
     */
    private String mServerPassword = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this);
        setContentView(R.layout.activity_ariela_external_setup);
        boolean hasTokenAccess = Utils.getSharedBooleanValue(this,"has_server_token_access",false);
        mServerPassword = Utils.getSharedStringValue(this,"ha_server_password_key","");
        Button btn = (Button) findViewById(R.id.connectBtn);
        TextInputEditText serverAddress = (TextInputEditText)findViewById(R.id.editServer);
        // The example address is shown as a hint only while the field has focus and is cleared
        // when focus leaves.
        serverAddress.setOnFocusChangeListener((v,hasFocus)->{
            if(hasFocus){
                serverAddress.setHint("http://myserver.myaddress:8123");
            }else{
                serverAddress.setHint("");
            }
        });
        btn.setOnClickListener(v->{
            // An empty field gives "", which new URL rejects, so the catch below logs it and the
            // tester still receives "".
            String server = !TextUtils.isEmpty(serverAddress.getText()) ? serverAddress.getText().toString():"";
            server = Utils.removeEndCharacter(server,'/');
            try{
                URL u = new URL(server);
                int port = u.getPort();
                if(port==-1){
                    if(server.startsWith("https"))
                        server += ":443";
                    else
                        server += ":8123";
                }
            }catch(Exception e){
                // A malformed address is only logged, and the text is passed to the tester
                // unchanged.
                Log.e(TAG,"connect: exception = " + e.toString());
            }
            HAConnectionTester connectionTester = new HAConnectionTester(this, hasTokenAccess, server, mServerPassword, this);
            connectionTester.start();

        });
        Button clearBtn = (Button)findViewById(R.id.clearConfigBtn);
        clearBtn.setOnClickListener(v->{
            // Only the external address key is blanked; the token flag and password keys are left
            // as they are.
            Utils.setSharedValue(this,"ha_server_external_key","");
            Toast.makeText(this,getResources().getString(R.string.current_external_config_cleared), Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // A dialog still showing when the activity leaves the screen would leak its window.
        if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }

    @Override
    public void onConnectionFailed() {
        runOnUiThread(()->{
            // The field is also nulled here, so a later pause has nothing to dismiss.
            if(mLoadingDialog!=null&&mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
                mLoadingDialog=null;
            }
            // isDestroyed exists only from API 17, hence the version check; showing a dialog on a
            // destroyed or finishing activity would fail.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (isDestroyed())
                    return;
            }
            if(ArielaExternalSetupActivity.this.isFinishing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ArielaExternalSetupActivity.this);
            builder.setTitle(R.string.connection_server_failed)
                    .setMessage(R.string.connection_server_failed_message)
                    .setPositiveButton(R.string.ok_text, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialog->{
                        dialog.dismiss();
                    })
                    .setOnKeyListener((dlgInterface,keyCode,event)->{
                        if(keyCode== KeyEvent.KEYCODE_BACK) {
                            dlgInterface.dismiss();
                            return true;
                        }
                        return false;
                    })
                    .show();
        });

    }

    @Override
    public void onConnectionStarted() {
        runOnUiThread(()->{
            // Each started test creates a new spinner, and outside touches do not cancel it.
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mLoadingDialog.setMessage(getString(R.string.connecting_please_wait));
            mLoadingDialog.setIndeterminate(true);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.show();
        });
    }

    /**
     * On success the tested address is stored as the external address; the password is not used
     * here.
     */
    @Override
    public void onConnectionSucceeded(String address,String password) {
        runOnUiThread(()->{
            if(mLoadingDialog!=null&&mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }
            Utils.setSharedValue(this,"ha_server_external_key",address);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.setup_complete_text)
                    .setMessage(R.string.setup_complete_message_text)
                    .setPositiveButton(R.string.ok_text, (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setIcon(R.drawable.halogo)
                    .setOnDismissListener(dialog->{
                        // Every way of closing the dialog, including the OK button and the back
                        // key handler below, ends here, so the setup screen finishes.
                        dialog.dismiss();
                        finish();

                    })
                    .setOnKeyListener((dlgInterface,keyCode,event)->{
                        if(keyCode==KeyEvent.KEYCODE_BACK){
                            dlgInterface.dismiss();
                            return true;
                        }
                        return false;
                    })
                    .show();
        });
    }

}
