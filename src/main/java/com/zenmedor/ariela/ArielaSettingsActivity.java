package com.zenmedor.ariela;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.zenmedor.ariela.common.Utils;

/**
 * Settings screen. Each control shows and writes one key of the per-server settings store
 * (Utils.getShared* / setShared*) as soon as it changes. Button rows open the setting screens that
 * are reached only from here. Every control carries its key as its tag.
 */
public class ArielaSettingsActivity extends AppCompatActivity {
    /**
     * {label}: group header. {key, default, label}: one control, chosen by the default's type
     * (Boolean: check box, Integer: number, String: text); a fourth element lists the choices of a
     * value stored as the choice's index. {null, screen, label}: a button opening screen().
     */
    private static final Object[][] ROWS = {
            {"User interface"},
            {"setting_lovelace_ui", true, "Lovelace UI"},
            {"settings_webui", false, "Web UI in the app"},
            {"setting_webui_startup_page", "", "Web UI start page"},
            {"settings_swipe_webui", true, "Swipe between web UI tabs"},
            {"settings_scroll_refresh_webui", false, "Pull to refresh the web UI"},
            {"settings_quick_settings_webui", true, "Settings button in the web UI"},
            {"setting_theme", "0", "Theme", new String[]{"Default", "Dark", "Purple", "Dark green", "Black"}},
            {"setting_app_language", "en", "Language"},
            {"setting_cards_columns", "0", "Card columns (0 = automatic)"},
            {"settings_horizontal_card_items", "0", "Cards per horizontal stack (0 = all)"},
            {"settings_force_vertical", true, "Stack cards vertically"},
            {"settings_show_tabs_bottom", false, "Tabs at the bottom"},
            {"settings_render_unsupported_cards", true, "Show unsupported cards"},
            {"setting_scrolllongtext", true, "Scroll long text"},
            {"setting_fullscreenmode", false, "Full screen"},
            {"setting_keepscreenon", false, "Keep the screen on"},
            {"settings_vibrate_ui_controls", false, "Vibrate on controls"},
            {"setting_settings_password", "", "Settings password"},
            {"Service"},
            {"settings_autoreconnect", false, "Reconnect automatically"},
            {"settings_start_boot", false, "Start on boot"},
            {"setting_startup_boot_mode", "0", "On boot start", new String[]{"Service", "App"}},
            {"settings_start_update", false, "Start after an update"},
            {"setting_allow_ariela_background", false, "Keep running in the background"},
            {"setting_permanent_notification", false, "Permanent notification"},
            {"settings_vpn_connection", false, "Local address over VPN"},
            {"setting_server_connect_timeout", 15, "Connect timeout (s)"},
            {"setting_server_read_timeout", 15, "Read timeout (s)"},
            {"setting_debug_mode", false, "Debug mode"},
            {"Location and network"},
            {"setting_device_tracker", true, "Device tracker"},
            {"setting_tracker_type", "0", "Track by", new String[]{"Location", "Wi-Fi"}},
            {"setting_tracker_time", "1", "Update period", new String[]{"30 s", "1 min", "5 min", "15 min", "30 min", "60 min"}},
            {"setting_tracker_priority", "0", "Location priority", new String[]{"Balanced", "High accuracy", "Passive"}},
            {"setting_device_tracker_accuracy", 0, "Drop fixes less accurate than (m, 0 = off)"},
            {"setting_device_tracker_distance", 0, "Minimum distance (m)"},
            {"setting_device_tracker_ignore_wifi", false, "Ignore Wi-Fi zones"},
            {"setting_device_tracker_mobile_app", false, "Send location to the mobile app"},
            {"setting_device_tracker_see", false, "Send location with device_tracker.see"},
            {"setting_use_internal_ip_home_ap", false, "Local address on home Wi-Fi"},
            {"setting_phone_name", "", "Phone name"},
            {null, "wifi", R.string.settings_wifi_home_title},
            {null, "ip", R.string.settings_wifi_ip_home_title},
            {null, "external", R.string.external_ip},
            {"MQTT"},
            {"setting_mqtt_enabled", false, "Use MQTT"},
            {"setting_mqtt_client", "0", "Publish through", new String[]{"Home Assistant", "Built-in client"}},
            {"setting_mqtt_discovery", "homeassistant", "Discovery prefix"},
            {"setting_mqtt_retain", false, "Retain messages"},
            {"setting_keep_mqtt_alive", false, "Keep MQTT connected"},
            {null, "6", R.string.mqtt_string},
            {null, "sensors", R.string.mqtt_sensors_text},
            {"Camera, notifications, ads"},
            {"setting_rtsp_camera_enabled", false, "Camera streaming"},
            {"setting_rtsp_streaming_source", 0, "Camera", new String[]{"Back", "Front"}},
            {"setting_rtsp_streaming_resolution", 0, "Resolution", new String[]{"320x240", "480x320", "640x480", "1280x720"}},
            {"setting_streaming_port", 8099, "Streaming port"},
            {"setting_rtsp_camera_flash_enabled", false, "Camera flash"},
            {"setting_notification_entity_value", false, "Show entity values in the notification"},
            {"setting_mobile_app_firebase_enable", true, R.string.push_notifications_text},
            {null, "7", "Notification entities"},
            {"key_ads_enabled", true, "Ads"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        MaterialToolbar toolbar = new MaterialToolbar(this);
        toolbar.setTitle(R.string.action_settings);
        root.addView(toolbar);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(pad, 0, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        for (Object[] row : ROWS) {
            Object text = row[row.length == 1 ? 0 : 2];
            String label = text instanceof Integer ? getString((Integer) text) : (String) text;
            if (row.length == 1) {
                TextView header = new TextView(this);
                header.setText(label);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setPadding(0, pad, 0, pad / 4);
                list.addView(header);
            } else if (row[0] == null) {
                Button button = new Button(this);
                button.setText(label);
                button.setTag(row[1]);
                button.setOnClickListener(v -> startActivity(screen((String) row[1], label)));
                list.addView(button);
            } else {
                list.addView(control((String) row[0], row[1], label, row.length > 3 ? (String[]) row[3] : null));
            }
        }
    }

    private View control(String key, Object def, String label, String[] choices) {
        if (def instanceof Boolean) {
            CheckBox box = new CheckBox(this);
            box.setText(label);
            box.setTag(key);
            box.setChecked(Utils.getSharedBooleanValue(this, key, (Boolean) def));
            box.setOnCheckedChangeListener((b, checked) -> Utils.setSharedBooleanValue(this, key, checked));
            return box;
        }
        LinearLayout pair = new LinearLayout(this);
        pair.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(label);
        pair.addView(title);
        String value = def instanceof Integer ? String.valueOf(Utils.getSharedIntValue(this, key, (Integer) def))
                : Utils.getSharedStringValue(this, key, (String) def);
        if (choices != null) {
            Spinner spinner = new Spinner(this);
            spinner.setTag(key);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, choices);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            int index = value.matches("\\d{1,9}") ? Integer.parseInt(value) : 0;
            spinner.setSelection(index < choices.length ? index : 0);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    save(key, def, String.valueOf(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            pair.addView(spinner);
            return pair;
        }
        EditText edit = new EditText(this);
        edit.setTag(key);
        edit.setText(value);
        if (key.endsWith("password"))
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else if (isNumber(def))
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                save(key, def, s.toString());
            }
        });
        pair.addView(edit);
        return pair;
    }

    /**
     * Numbers (Integer defaults and digit-string defaults, which the readers parse) are stored only
     * when the text parses.
     */
    private void save(String key, Object def, String value) {
        try {
            if (def instanceof Integer)
                Utils.setSharedIntValue(this, key, Integer.parseInt(value));
            else
                Utils.setSharedValue(this, key, isNumber(def) ? String.valueOf(Integer.parseInt(value)) : value);
        } catch (NumberFormatException ignored) {
        }
    }

    private static boolean isNumber(Object def) {
        return def instanceof Integer || ((String) def).matches("\\d+");
    }

    private Intent screen(String screen, String title) {
        switch (screen) {
            case "wifi":
                return new Intent(this, HomeWifiChooseActivity.class);
            case "ip":
                return new Intent(this, HomeWifiChooseActivity.class).putExtra(HomeWifiChooseActivity.EXTRA_IP_MODE, true);
            case "external":
                return new Intent(this, ArielaExternalSetupActivity.class);
            case "sensors":
                return new Intent(this, SensorsActivity.class);
            default: // a BaseFragmentActivity screen id: 6 MQTT client setup, 7 notification entities
                return new Intent(this, BaseFragmentActivity.class)
                        .putExtra("extra_fragment_id", Integer.parseInt(screen)).putExtra("extra_title", title);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
