package com.zenmedor.arielawear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.testing.HaTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J44, J45: the watch app and the phone's ArielaService in one process, joined by the wearable messages. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends HaTest {

    /** The rows the watch list shows, as name or "name: value". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView value = row.findViewById(R.id.textviewValue);
            rows.add(((TextView) row.findViewById(R.id.textViewName)).getText()
                    + (value.getVisibility() == View.VISIBLE ? ": " + value.getText() : ""));
        }
        return rows;
    }

    /** Starts the watch app (its start marks the DB as a wear build) and waits for its list. */
    public static ListView startWatch() {
        ListView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listView);
        waitFor("watch list", () -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The payload of the last mqtt.publish the stand-in got on a topic ending so, or null. */
    private String published(String topicEnd) {
        String last = null;
        for (JSONObject call : new ArrayList<>(ha.serviceCalls)) {
            JSONObject data = call.optJSONObject("service_data");
            if ("publish".equals(call.optString("service")) && data.optString("topic").endsWith(topicEnd))
                last = data.optString("payload");
        }
        return last;
    }

    @Test
    public void watchListsPhoneEntitiesByGroupAndTogglesASwitch() throws Exception {
        ha.putState("switch.attic_fan", "off", "{\"friendly_name\":\"Attic Fan\"}"); // named before "Back"
        ha.putState("group.all_kitchen", "on", "{\"friendly_name\":\"Kitchen\",\"entity_id\":[\"switch.coffee_maker\",\"switch.attic_fan\"]}");
        ServiceClient client = bindService();
        waitFor("phone connected", () -> client.getAuthState() == 2);
        ListView list = startWatch();
        // every group is listed, whatever its name (the stand-in's view and Living room too)
        assertEquals(List.of("All Items", "Home", "Kitchen", "Living Room", "Sensors"), rows(list));

        list.performItemClick(null, 2, 0);
        assertEquals(List.of("Back", "Attic Fan: off", "Coffee Maker: off"), rows(list));

        list.performItemClick(null, 2, 0);
        AdvEntityInfoDialog dialog = (AdvEntityInfoDialog) ShadowDialog.getLatestDialog();
        assertEquals("Coffee Maker", ((TextView) dialog.findViewById(R.id.entityName)).getText());
        dialog.findViewById(R.id.state_switch).performClick();
        waitFor("switch on at the server", () -> "on".equals(ha.getState("switch.coffee_maker").optString("state")));
        assertTrue(ha.serviceCalls.toString().contains("turn_on"));
        dialog.dismiss();
        list.performItemClick(null, 0, 0);
        assertEquals(List.of("All Items", "Home", "Kitchen", "Living Room", "Sensors"), rows(list));
    }

    @Test
    public void phonePublishesTheWatchBatteryAndHeartRate() throws Exception {
        PackageInfo wearApp = new PackageInfo();
        wearApp.packageName = "com.google.android.wearable.app";
        shadowOf(app.getPackageManager()).installPackage(wearApp);
        Utils.setSharedBooleanValue(app, "setting_mqtt_enabled", true);
        Utils.setSharedValue(app, "setting_active_main_sensors", "[\"22\",\"24\"]");
        Utils.setSharedValue(app, "setting_active_mqtt_sensors", "[\"22\",\"24\"]");
        // the watch's battery and heart-rate sensor
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        sensors.addSensor(heart);

        bindService();
        waitFor("phone's wear sensors announced", () -> published("_wear_heart_rate/config") != null);
        startWatch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the phone asks the watch again
        waitFor("watch's heart-rate listener", () -> !sensors.getListeners().isEmpty());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(heart, new float[]{72.6f}).build(), heart);
        waitFor("values published", () -> published("_wear_battery/state") != null && published("_wear_heart_rate/state") != null);
        assertEquals(45.0, new JSONObject(published("_wear_battery/state")).getDouble("state"), 0);
        assertEquals("72", new JSONObject(published("_wear_heart_rate/state")).getString("state"));

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertNotNull(info.findViewById(R.id.entityName));
    }
}
