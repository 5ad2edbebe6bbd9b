/*
 * Edits the list of home networks and the zone each one maps to. The entries are Wi-Fi names, or,
 * when EXTRA_IP_MODE is true, IP addresses kept in a separate stored list. onCreate loads the list
 * for the mode, seeds it with the current network when nothing is saved, and binds it to
 * WifiListAdapter. mWifiList is shared by the adapter, AddWiFiDialog and removeWifiFromList. Every
 * change mutates that list, saves the whole list through the Utils setter for the current mode,
 * and refreshes the view.
 */
package com.zenmedor.ariela;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.common.nicespinner.NiceSpinner;
import com.zenmedor.arielacore.common.HomeWiFiNetwork;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWifiChooseActivity extends AppCompatActivity {
    private static final String TAG = Utils.makeTAG(HomeWifiChooseActivity.class);
    public static final String EXTRA_IP_MODE = "extra_ip_mode";
    private List<HomeWiFiNetwork> mWifiList;
    private WifiListAdapter mListAdapter;
    private AddWiFiDialog mAddDialog;
    /**
     * Set once in onCreate. It selects the title, the stored list and its key, the seed value and
     * the dialog hint, so each mode reads and writes its own list.
     */
    private boolean mIPAddressMode = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Utils.applyTheme(this);
        setContentView(R.layout.activity_home_wifi_choose);
        if (getIntent() != null && getIntent().hasExtra(EXTRA_IP_MODE)) {
            Log.e(TAG, "onCreate: has");
            mIPAddressMode = getIntent().getExtras().getBoolean(EXTRA_IP_MODE, false);
        }
        Log.e(TAG, "onCreate: mIPAddressMode = " + mIPAddressMode);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        if (!mIPAddressMode) {
            toolbar.setTitle(R.string.settings_wifi_home_title);
        } else {
            toolbar.setTitle(R.string.settings_wifi_ip_home_title);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ListView listView = findViewById(R.id.wifiList);
        listView.setEmptyView(findViewById(R.id.noitemsView));
        if (mIPAddressMode) {
            mWifiList = Utils.getHomeWifiIPNetworks(this);
        } else {
            mWifiList = Utils.getHomeWifiNetworks(this);
        }
        // A missing or empty saved list is seeded with one entry that maps the current network to
        // zone.home. That network is the device IP in IP mode, or the saved server Wi-Fi name
        // otherwise.
        if (mWifiList != null && !mWifiList.isEmpty()) {
            for (HomeWiFiNetwork home : mWifiList) {
                Log.d(TAG, "home network = " + home);
            }
        } else {
            Log.e(TAG, "onCreate: null or empty wifi networks list");
            String currentNetwork;
            if (mIPAddressMode) {
                currentNetwork = Utils.getCurrentWifiIPAddress(this);
            } else {
                currentNetwork = Utils.getSharedStringValue(this, "server_wifi_network_key", "");
            }
            // Seeding happens only when a current value is known; otherwise the list stays empty
            // and the empty view is shown.
            if (currentNetwork != null && !TextUtils.isEmpty(currentNetwork)) {
                JSONArray array = new JSONArray();
                JSONObject object = new JSONObject();
                try {
                    object.put("wifi", currentNetwork);
                    object.put("zone", "zone.home");
                    array.put(object);
                    // The seed is written as a one-element array such as
                    // [{"wifi":"<network>","zone":"zone.home"}] under the key for the mode, so it
                    // is kept even if the user adds nothing.
                    Utils.setSharedValue(this, mIPAddressMode ? "ha_home_ip_zone_networks" : "ha_home_zone_networks", array.toString());
                    if (mWifiList == null) mWifiList = new ArrayList<>();
                    mWifiList.add(new HomeWiFiNetwork(currentNetwork, "zone.home"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        // The adapter wraps mWifiList itself rather than a copy. Adds and removes on mWifiList
        // followed by notifyDataSetChanged are what refresh the view. If no list was saved and no
        // current network is known, an empty list is created here.
        if (mWifiList == null) mWifiList = new ArrayList<>();
        listView.setAdapter(mListAdapter = new WifiListAdapter(mWifiList, this));
        FloatingActionButton fab = findViewById(R.id.fab);
        // A new dialog is built on each tap, and the field keeps the latest one so onPause can
        // close it.
        fab.setOnClickListener(v -> {
            mAddDialog = new AddWiFiDialog(this);
            mAddDialog.show();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the dialog here keeps it from outliving the activity window when the screen is
        // left.
        if (mAddDialog != null && mAddDialog.isShowing()) {
            mAddDialog.dismiss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    private class AddWiFiDialog extends Dialog {
        AddWiFiDialog(Context ctx) {
            super(ctx);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.add_wifi_dialog_layout);
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            // Clears the blur flag so the activity behind the dialog is not blurred.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            window.setAttributes(lp);
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            ImageButton closeBtn = findViewById(R.id.closeButton);
            closeBtn.setOnClickListener(v -> dismiss());
            TextInputEditText name = findViewById(R.id.editWiFiName);
            TextInputLayout nameLayout = findViewById(R.id.editWiFiNameLayout);
            // In IP mode the name field is filled with the current IP address, so the common case
            // is adding this address.
            if (mIPAddressMode) {
                nameLayout.setHint(getResources().getString(R.string.ip_name_hint));
                name.setText(Utils.getCurrentWifiIPAddress(HomeWifiChooseActivity.this));
            } else {
                nameLayout.setHint(getResources().getString(R.string.wifi_name_hint));
            }
            NiceSpinner zonesSpinner = findViewById(R.id.zonesSpinner);
            List<String> zoneNames = new ArrayList<>();
            // The zone choices are every entity id starting with "zone." that the service client
            // holds. With no client the spinner gets no adapter and zoneNames stays empty.
            ServiceClient client = ServiceClient.getInstance(HomeWifiChooseActivity.this);
            if (client != null) {
                for (String entId : client.getEntities().keySet()) {
                    if (entId.startsWith("zone.")) {
                        zoneNames.add(entId);
                    }
                }
                zonesSpinner.setAdapter(new ArrayAdapter<>(HomeWifiChooseActivity.this, R.layout.support_simple_spinner_dropdown_item, zoneNames));
                if (zoneNames.size() > 0) zonesSpinner.setSelectedIndex(0);
            } else {
                Log.d(TAG, "onCreate: null service");
            }
            Button createBtn = findViewById(R.id.createBtn);
            createBtn.setOnClickListener(v -> {
                // An empty name shows a toast and keeps the dialog open so the user can correct
                // it.
                if (TextUtils.isEmpty(name.getText().toString())) {
                    Toast.makeText(HomeWifiChooseActivity.this, R.string.wifi_name_cannot_be_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                // With no zone to pick, the dialog closes without adding anything. A network that
                // contains already reports as present is not added twice, and nothing is saved.
                if (zoneNames.size() > 0 && zonesSpinner.getSelectedIndex() != -1) {
                    HomeWiFiNetwork network = new HomeWiFiNetwork(name.getText().toString(), zoneNames.get(zonesSpinner.getSelectedIndex()));
                    if (!mWifiList.contains(network)) {
                        mWifiList.add(network);
                        // The whole list is saved after each add, so the stored state matches what
                        // is shown.
                        if (mIPAddressMode) {
                            Utils.setHomeWifiIPNetworks(HomeWifiChooseActivity.this, mWifiList);
                        } else {
                            Utils.setHomeWifiNetworks(HomeWifiChooseActivity.this, mWifiList);
                        }
                        mListAdapter.notifyDataSetChanged();
                    }
                }
                dismiss();
            });
        }
    }

    private class WifiListAdapter extends ArrayAdapter<HomeWiFiNetwork> {

        private WifiListAdapter(List<HomeWiFiNetwork> list, Context ctx) {
            super(ctx, R.layout.wifi_network_item, list);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.wifi_network_item, parent, false);
                viewHolder.wifiname = convertView.findViewById(R.id.networkNameView);
                viewHolder.zoneName = convertView.findViewById(R.id.zoneTextView);
                viewHolder.mRemoveBtn = convertView.findViewById(R.id.removeBtn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.wifiname.setText(getItem(position).getWifiName());
            viewHolder.zoneName.setText(getItem(position).getZoneName());
            // The listener is set again on every bind because a recycled row may now show another
            // position; the lambda uses this position's item.
            viewHolder.mRemoveBtn.setOnClickListener(v -> removeWifiFromList(getItem(position)));
            return convertView;
        }

        private class ViewHolder {
            TextView wifiname, zoneName;
            ImageButton mRemoveBtn;
        }
    }

    /**
     * Removes the first entry equal to the given network, refreshes the view, and saves what
     * remains for the current mode. Removing the last entry therefore saves an empty list.
     */
    private void removeWifiFromList(HomeWiFiNetwork network) {
        mWifiList.remove(network);
        mListAdapter.notifyDataSetChanged();
        if (mIPAddressMode) {
            Utils.setHomeWifiIPNetworks(this, mWifiList);
        } else
            Utils.setHomeWifiNetworks(this, mWifiList);
    }
}
