package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.testing.HaTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J29-J40: phone sensors, MQTT, device tracking, ongoing notification, camera server. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest extends HaTest {

    @Before
    public void phoneName() {
        Utils.setSharedValue(app, "setting_phone_name", "Pixel");
    }

    /** Opens the settings screen, sets its check boxes, taps the button with the tag; returns the screen it starts. */
    private Intent fromSettings(String button, String... checkBoxes) {
        Activity settings = Robolectric.buildActivity(ArielaSettingsActivity.class).setup().get();
        View root = settings.getWindow().getDecorView();
        for (String key : checkBoxes) ((CheckBox) root.findViewWithTag(key)).setChecked(true);
        root.findViewWithTag(button).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.configName)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static boolean has(java.util.List<JSONObject> list, String... pairs) {
        return list.stream().anyMatch(o -> {
            for (int i = 0; i < pairs.length; i += 2) if (!String.valueOf(o.opt(pairs[i])).contains(pairs[i + 1])) return false;
            return true;
        });
    }

    /** The payload of Home Assistant's mqtt.publish call on the topic, or null. */
    private String haPublished(String topic) {
        for (JSONObject call : ha.serviceCalls) {
            JSONObject data = call.optJSONObject("service_data");
            if ("publish".equals(call.optString("service")) && topic.equals(data.optString("topic"))) return data.optString("payload");
        }
        return null;
    }

    @Test
    public void j29_sensorsScreenStoresChoicesAndStartsSensorsInTheService() {
        bindService();
        waitFor("webhook id", () -> !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty());
        Activity screen = Robolectric.buildActivity(SensorsActivity.class, fromSettings("sensors", "setting_mqtt_enabled")).setup().get();
        ListView list = screen.findViewById(R.id.listviewSensors);
        View battery = row(list, "Battery"), wifi = row(list, "Wi-Fi");
        ((CompoundButton) battery.findViewById(R.id.sensorSwitch)).setChecked(true);
        ((CompoundButton) battery.findViewById(R.id.checkBoxMobileApp)).setChecked(true);
        ((CompoundButton) wifi.findViewById(R.id.sensorSwitch)).setChecked(true);
        ((CompoundButton) wifi.findViewById(R.id.checkBoxMQTT)).setChecked(true);
        assertEquals("[\"1\",\"4\"]", Utils.getSharedStringValue(app, "setting_active_main_sensors", ""));
        assertEquals("[\"1\"]", Utils.getSharedStringValue(app, "setting_active_mobile_app_sensors", ""));
        assertEquals("[\"4\"]", Utils.getSharedStringValue(app, "setting_active_mqtt_sensors", ""));
        waitFor("register_sensor", () -> has(ha.webhooks, "type", "register_sensor", "data", "mobile_app_pixel_battery"));
        // the running service's battery sensor reports a new level to the webhook
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        waitFor("battery state", () -> has(ha.webhooks, "type", "update_sensor_states", "data", "\"state\":\"42.0\""));
        // Wi-Fi, ticked for MQTT after another sensor was on, is announced through Home Assistant's mqtt.publish
        waitFor("wifi discovery", () -> haPublished("homeassistant/sensor/android_pixel_wifi/config") != null);
    }
}
