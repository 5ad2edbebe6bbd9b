/*
 * Builds the server configuration menu as three lists of tappable rows: users, general settings
 * and developer tools. Each list is a ConfigAdapter over ConfigEntry items, and each item carries
 * a display name, a summary and an integer ID. A tap on a row passes that ID to onConfigChoose,
 * whose switch maps it to a new config fragment opened through addAndShowFragment. The ID
 * constants are the only link between the lists and the switch, so a new row needs both a constant
 * added to its list and a matching case.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainConfigFragment extends BaseConfigFragment {
    private static final String TAG = Utils.makeTAG(MainConfigFragment.class);

    /**
     * Row IDs must be distinct, because onConfigChoose tells rows apart by this number alone.
     */
    private static final int CONFIG_USERS = 1;
    private static final int CONFIG_GENERAL = 2;
    private static final int CONFIG_CUSTOMIZATION = 3;
    private static final int CONFIG_AUTOMATION = 4;
    private static final int CONFIG_SCRIPT = 5;
    private static final int CONFIG_INTEGRATIONS = 6;

    private static final int CONFIG_DEVELOPER_MQTT = 7;
    private static final int CONFIG_DEVELOPER_STATES = 8;
    private static final int CONFIG_SERVICES = 9;

    private static final int CONFIG_ENTITY_REGISTRY = 10;
    private static final int CONFIG_ERROR_LOG = 11;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_server_config_main;
    }

    @Override
    protected void onViewCreated() {
        initUserConfig();
        initGeneralConfig();
        initDevTools();
    }

    private void initUserConfig() {
        CardView cardView = findViewById(R.id.cardUsers);
        ListView configListView = findViewById(R.id.listviewConfigUsers);

        ArrayList<ConfigEntry> configList = new ArrayList<>();
        configList.add(new ConfigEntry(getString(R.string.users_text),getString(R.string.users_config_summary),CONFIG_USERS));

        ConfigAdapter adapter = new ConfigAdapter(mActivity,configList);
        configListView.setAdapter(adapter);
        // An empty list hides both its card and its list view, so a section with no rows takes no
        // space.
        if (configList.isEmpty()) {
            cardView.setVisibility(View.GONE);
            configListView.setVisibility(View.GONE);
        }
    }

    private void initGeneralConfig() {
        CardView cardView = findViewById(R.id.cardGeneral);
        ListView configListView = findViewById(R.id.listviewConfigGeneral);

        ArrayList<ConfigEntry> configList = new ArrayList<>();
        configList.add(new ConfigEntry(getString(R.string.general_text),getString(R.string.general_config_summary),CONFIG_GENERAL));
        configList.add(new ConfigEntry(getString(R.string.entity_registry_text),getString(R.string.entity_registry_summary),CONFIG_ENTITY_REGISTRY));

        ConfigAdapter adapter = new ConfigAdapter(mActivity,configList);
        configListView.setAdapter(adapter);
        if (configList.isEmpty()) {
            cardView.setVisibility(View.GONE);
            configListView.setVisibility(View.GONE);
        }
    }

    private void initDevTools() {
        // This section has no card, and nothing here hides the list when it is empty.
        ListView configListView = findViewById(R.id.devToolsList);

        ArrayList<ConfigEntry> configList = new ArrayList<>();

        configList.add(new ConfigEntry(getString(R.string.mqtt_string),getString(R.string.publish_a_packet_text),CONFIG_DEVELOPER_MQTT));
        configList.add(new ConfigEntry(getString(R.string.services_text),getString(R.string.services_summary_text), CONFIG_SERVICES));
        configList.add(new ConfigEntry(getString(R.string.states_text),getString(R.string.states_dev_summary), CONFIG_DEVELOPER_STATES));
        configList.add(new ConfigEntry(getString(R.string.error_log),getString(R.string.error_log_summary),CONFIG_ERROR_LOG));

        ConfigAdapter adapter = new ConfigAdapter(mActivity,configList);
        configListView.setAdapter(adapter);
    }

    /**
     * Inflates server_config_item rows and keeps their child views in a ViewHolder stored as the
     * row's tag, so recycled rows skip the findViewById lookups.
     */
    private class ConfigAdapter extends ArrayAdapter<ConfigEntry> {
        ConfigAdapter(Context context, List<ConfigEntry> objects) {
            super(context, R.layout.server_config_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A non-null convertView is a recycled row whose tag was set when it was first
            // inflated, so its holder can be read back directly.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.server_config_item, parent, false);
                holder.configName = convertView.findViewById(R.id.configName);
                holder.configSummary = convertView.findViewById(R.id.configMessage);
                holder.parent = convertView.findViewById(R.id.configParent);
                convertView.setTag(holder);
            }
            // getItem indexes the list given to the constructor, so position 1 in the general list
            // is the entity registry entry.
            ConfigEntry configEntry = getItem(position);
            holder.configName.setText(configEntry.getName());
            holder.configSummary.setText(configEntry.getSummary());

            // The listener is set on every bind, not only at inflation, so a recycled row opens
            // the entry it now shows rather than the one it first held.
            holder.parent.setOnClickListener(v -> onConfigChoose(configEntry.getID()));
            return convertView;
        }
    }

    /**
     * Caches the three views of a row, so on reuse getView only sets the text and the click
     * listener.
     */
    private class ViewHolder {
        TextView configName;
        TextView configSummary;
        RelativeLayout parent;
    }

    /**
     * Opens the fragment for a row ID. For example, the MQTT row built with CONFIG_DEVELOPER_MQTT
     * carries 7 and lands on the MQTTPublishFragment case.
     */
    private void onConfigChoose(int id) {
        switch (id) {
            case CONFIG_USERS:
                addAndShowFragment(new UsersConfigFragment());
                break;
            case CONFIG_DEVELOPER_MQTT:
                addAndShowFragment(new MQTTPublishFragment());
                break;
            case CONFIG_DEVELOPER_STATES:
                addAndShowFragment(new DevStatesFragment());
                break;
            case CONFIG_SERVICES:
                addAndShowFragment(new ServicesFragment());
                break;
            case CONFIG_GENERAL:
                addAndShowFragment(new GeneralConfigFragment());
                break;
            case CONFIG_ENTITY_REGISTRY:
                addAndShowFragment(new EntityRegistryFragment());
                break;
            case CONFIG_ERROR_LOG:
                addAndShowFragment(new ErrorLogFragment());
                break;
            // An ID without a case here opens nothing.
            default:
                break;
        }
    }

    /**
     * Holds one row's name, summary and ID, which are set only in the constructor.
     */
    private class ConfigEntry {
        private String mConfigName;
        private String mConfigSummary;
        private int mID;

        ConfigEntry(String configName, String summary, int id) {
            this.mConfigName = configName;
            this.mConfigSummary = summary;
            this.mID = id;
        }

        String getName() {
            return mConfigName;
        }

        String getSummary() {
            return mConfigSummary;
        }

        int getID() {
            return mID;
        }
    }
}
