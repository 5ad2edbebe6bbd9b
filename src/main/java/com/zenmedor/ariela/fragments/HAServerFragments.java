/*
 * Lists the configured servers, stored as a JSON array in the CommonSettings.db settings store,
 * and lets the user add, delete or switch to one. Each entry pairs a display name (server_name)
 * with a database file name (server_db), and a separate setting holds the server_db of the active
 * server. Every add or delete rewrites the whole array and then calls initServersList, which
 * rebuilds the adapter from storage, so the rows shown match what was last saved. Row taps and
 * delete buttons in the adapter open confirmation dialogs whose positive buttons call
 * switchHAServer or deleteHAServer. Open dialogs are kept in fields so that a new one replaces the
 * old and onPause can dismiss them.
 */
package com.zenmedor.ariela.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.HAServer;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.common.DBSettings;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HAServerFragments extends BaseConfigFragment {

    private final static String TAG = Utils.makeTAG(HAServerFragments.class);

    private ListView mServersList;
    /**
     * Each dialog field holds at most one open dialog of its kind; it is dismissed and cleared
     * before a new one is created, and again in onPause.
     */
    private AddServerDialog mAddServerDialog;
    private AlertDialog mDeleteDialog;
    private AlertDialog mSwitchDialog;

    @Override
    protected void onViewCreated() {
        // The empty view takes the list's place whenever the adapter has no rows.
        mServersList = findViewById(R.id.notificationList);

        if (mServersList != null){
            mServersList.setEmptyView(findViewById(R.id.textViewEmpty));
        }

        FloatingActionButton fab = findViewById(R.id.fab);

        if (null != fab) {
            fab.setOnClickListener(v -> createHAServer());
        }

        initServersList();
    }

    @Override
    public void onPause() {
        // Open dialogs are dismissed and dropped on pause so that none stays attached to the
        // activity window while the fragment is not in the foreground; a later tap creates fresh
        // ones.
        super.onPause();
        if (mAddServerDialog != null && mAddServerDialog.isShowing()) {
            mAddServerDialog.dismiss();
            mAddServerDialog = null;
        }

        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }

        if (mSwitchDialog != null && mSwitchDialog.isShowing()) {
            mSwitchDialog.dismiss();
            mSwitchDialog = null;
        }
    }

    private void createHAServer(){
        // An add dialog that is already open is closed first, so only one is shown at a time.
        if (mAddServerDialog != null && mAddServerDialog.isShowing()) {
            mAddServerDialog.dismiss();
            mAddServerDialog = null;
        }

        mAddServerDialog = new AddServerDialog(mActivity);
        mAddServerDialog.show();
    }

    /**
     * Reads the stored array and the active key, builds one HAServer per entry (active when its
     * server_db equals the active key), and installs a new adapter. For example, with active key
     * ArielaSettings.db and entries for ArielaSettings.db and HAServer_<millis>.db, only the first
     * row is marked active.
     */
    private void initServersList(){
        DBSettings settings = new DBSettings(mActivity, "CommonSettings.db");
        String defaultText = mActivity.getResources().getString(R.string.default_text);
        String jsonStringHAServers = settings.getStringProperty("setting_common_ha_servers", "");
        String activeHAServer = settings.getStringProperty("setting_common_ha_server", "");
        ArrayList<HAServer> haServers = new ArrayList<>();

        try {
            // On first use nothing is stored yet, so a one-entry list holding the default server
            // is saved and that entry's database is made the active one.
            if (TextUtils.isEmpty(jsonStringHAServers)) {
                JSONArray defaultServerList = new JSONArray();
                JSONObject defaultServer = new JSONObject();

                defaultServer.put("server_name", defaultText);
                defaultServer.put("server_db", "ArielaSettings.db");

                defaultServerList.put(defaultServer);

                settings.setStringProperty("setting_common_ha_servers", defaultServerList.toString());
                settings.setStringProperty("setting_common_ha_server", "ArielaSettings.db");
            }

            // This parses the string read before the block above; for an empty string JSONArray
            // throws, and the catch below logs it, leaving haServers empty.
            JSONArray serversList = new JSONArray(jsonStringHAServers);

            for (int i = 0; i < serversList.length(); i++) {
                JSONObject obj = serversList.getJSONObject(i);

                if (obj != null) {
                    // getString throws if either key is missing, which ends the loop and keeps
                    // only the entries already read.
                    String name = obj.getString("server_name");
                    String uid = obj.getString("server_db");

                    boolean active = activeHAServer.equals(uid);

                    HAServer server = new HAServer(name, uid, active);

                    haServers.add(server);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "initServersList: exception = " + e.toString());
        }

        // Whenever nothing usable was read, the screen still shows one active default entry built
        // in memory, matching what the first-use branch saved.
        if (TextUtils.isEmpty(jsonStringHAServers) || haServers.isEmpty()){
            HAServer defaultServer = new HAServer(defaultText, "ArielaSettings.db", true);
            haServers.add(defaultServer);
        }

        // A new adapter is built on every refresh rather than updating the old one's data.
        HAServersAdapter adapter = new HAServersAdapter(mActivity, haServers);

        mServersList.setAdapter(adapter);
        mServersList.setDivider(null);
        mServersList.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the first entry whose server_db matches the given server, saves the array and
     * refreshes the list. The active key is not changed here; onDeleteHAServer and the row's
     * delete button both stop before reaching this for the active server.
     */
    private void deleteHAServer(HAServer server){
        DBSettings settings = new DBSettings(mActivity, "CommonSettings.db");
        String jsonStringHAServers = settings.getStringProperty("setting_common_ha_servers", "");

        try {
            JSONArray serverList = new JSONArray(jsonStringHAServers);
            int itemToRemove = -1;

            for (int i = 0; i < serverList.length(); i++) {
                JSONObject obj = serverList.getJSONObject(i);

                if ((obj != null) && obj.getString("server_db").equals(server.getServerDB())) {
                    itemToRemove = i;
                    break;
                }
            }

            // JSONArray.remove exists only from KitKat on; below that the array is written back
            // unchanged, and it is also saved as read when no entry matched.
            if ((itemToRemove != -1) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT))
                serverList.remove(itemToRemove);

            settings.setStringProperty("setting_common_ha_servers", serverList.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        initServersList();
    }

    /**
     * The new active key is stored before the current database is closed and the service is asked
     * to switch, and the activity is then finished; picking the server that is already active only
     * shows a toast.
     */
    private void switchHAServer(HAServer server){

        if(server.getActive()){
            Toast.makeText(mActivity, R.string.switch_server_already_active, Toast.LENGTH_LONG).show();
        } else {
            DBSettings settings = new DBSettings(mActivity, "CommonSettings.db");
            settings.setStringProperty("setting_common_ha_server", server.getServerDB());

            ServiceClient client = ServiceClient.getInstance(mActivity);
            com.zenmedor.arielacore.common.Utils.closeCurrentDB();
            client.switchServer();

            mActivity.finish();
        }
    }

    /**
     * Confirms a switch to the tapped server; the negative listener does nothing, so that button
     * just closes the dialog.
     */
    private void onHAServerClicked(HAServer server) {

        if (mSwitchDialog != null && mSwitchDialog.isShowing()) {
            mSwitchDialog.dismiss();
            mSwitchDialog = null;
        }

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
        };

        DialogInterface.OnClickListener dialogYesClickListener = (dialog, which) -> switchHAServer(server);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // The confirmation text is a format string whose placeholder receives the server name.
        builder.setMessage(String.format(mActivity.getResources().getString(R.string.switch_server_confirmation), server.getName()))
                .setTitle(R.string.switch_server_title).setCancelable(true)
                .setNegativeButton(R.string.no_text, dialogClickListener)
                .setPositiveButton(R.string.yes_text, dialogYesClickListener);

        mSwitchDialog = builder.create();
        mSwitchDialog.show();
    }

    /**
     * The default entry is recognised by its display name matching default_text, not by its
     * database key; like the active server, it cannot be deleted.
     */
    private void onDeleteHAServer(HAServer server) {

        if (server.getActive()){
            Toast.makeText(mActivity, R.string.active_server_cannot_be_deleted, Toast.LENGTH_LONG).show();
            return;
        }

        if (server.getName().equals(getString(R.string.default_text))){
            Toast.makeText(mActivity, R.string.active_server_cannot_be_deleted, Toast.LENGTH_LONG).show();
            return;
        }

        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
            mDeleteDialog = null;
        }


        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
        };

        DialogInterface.OnClickListener dialogYesClickListener = (dialog, which) -> deleteHAServer(server);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setMessage(String.format(mActivity.getResources().getString(R.string.delete_server_confirmation), server.getName()))
                .setTitle(R.string.delete_server_title).setCancelable(true)
                .setNegativeButton(R.string.no_text, dialogClickListener)
                .setPositiveButton(R.string.yes_text, dialogYesClickListener);

        mDeleteDialog = builder.create();
        mDeleteDialog.show();
    }

    /**
     * A full-width, centred dialog that reuses another input layout: its message field is hidden,
     * and only the title field supplies the server name.
     */
    private class AddServerDialog extends Dialog {

        private AddServerDialog(@NonNull Context context) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.add_persistent_nofication_dialog);

            final Window window = getWindow();
            WindowManager.LayoutParams attrs = null;

            if (window != null){
                attrs = window.getAttributes();
            }

            if (attrs != null){
                // Display the dialog at the center of the screen
                attrs.gravity = Gravity.CENTER;
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                window.setAttributes(attrs);
            }

            if (window != null) {
                // The width stretches to the screen while the height wraps the content.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            ImageButton closeButton = findViewById(R.id.closeButton);
            closeButton.setOnClickListener(view -> dismiss());

            TextView headerName = findViewById(R.id.headerName);
            headerName.setText(R.string.create_server_text);

            TextInputLayout titleContainer = findViewById(R.id.editMessageContainer);
            titleContainer.setVisibility(View.GONE);

            Button createBtn = findViewById(R.id.createBtn);
            createBtn.setOnClickListener(view -> {
                TextInputEditText serverName = findViewById(R.id.editTitle);

                // An empty name stops here with a toast and leaves the dialog open.
                if (TextUtils.isEmpty(serverName.getText())){
                    Toast.makeText(mActivity, R.string.error_create_server_text, Toast.LENGTH_LONG).show();
                    return;
                }

                DBSettings settings = new DBSettings(mActivity, "CommonSettings.db");
                String settingsJSONString = settings.getStringProperty("setting_common_ha_servers", "");

                try {
                    JSONArray serverList;

                    // An empty stored string starts a new array instead of failing to parse.
                    if (!TextUtils.isEmpty(settingsJSONString))
                        serverList = new JSONArray(settingsJSONString);
                    else
                        serverList = new JSONArray();

                    JSONObject obj = new JSONObject();
                    obj.put("server_name", serverName.getText().toString());
                    // Each new server gets a database name built from the current time in
                    // milliseconds. For example, the name Home is stored as server_name Home with
                    // server_db HAServer_<millis>.db, and the new entry is not made active.
                    obj.put("server_db", "HAServer_" + System.currentTimeMillis() + ".db");

                    serverList.put(obj);

                    settings.setStringProperty("setting_common_ha_servers", serverList.toString());

                    initServersList();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The dialog closes after the save attempt whether or not it succeeded.
                runOnUiThread(this::dismiss);
            });
        }
    }

    /**
     * Adapts the HAServer list to ha_server_item rows; the layout id given to the super
     * constructor is 0 because getView inflates each row itself.
     */
    private class HAServersAdapter extends ArrayAdapter<HAServer>{

        private HAServersAdapter(@NonNull Context context, ArrayList<HAServer> servers) {
            super(context, 0, servers);
        }

        @NotNull
        @Override
        public View getView(int position, View convertView, @NotNull ViewGroup parent) {

            HAServer server = getItem(position);

            ViewHolder holder;

            // New rows cache their child views in a ViewHolder tag, so recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ha_server_item, parent, false);
                holder.mTitle = convertView.findViewById(R.id.serverNameView);
                holder.mDismiss = convertView.findViewById(R.id.removeBtn);
                holder.mParent = convertView.findViewById(R.id.list_item_holder);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            if (holder != null) {
                if (holder.mTitle != null) {
                    holder.mTitle.setText(server != null ? server.getName() : "");
                }

                // Listeners are set on every call, not only on inflation, because a recycled row
                // may now show a different server.
                holder.mParent.setOnClickListener(v -> onHAServerClicked(server));

                holder.mDismiss.setOnClickListener(v -> {
                    if (server != null) {

                        // The active server is stopped here with its own message before
                        // onDeleteHAServer, which checks again.
                        if (server.getActive()){
                            Toast.makeText(mActivity, R.string.active_server_cannot_delete, Toast.LENGTH_LONG).show();
                            return;
                        }

                        onDeleteHAServer(server);
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Per-row cache of the views found at inflation, stored as the row's tag.
     */
    private class ViewHolder{

        TextView mTitle;
        ImageButton mDismiss;
        RelativeLayout mParent;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_notifications_layout;
    }
}
