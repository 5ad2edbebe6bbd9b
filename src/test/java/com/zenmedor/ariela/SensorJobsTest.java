package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.arielacore.service.addons.SensorsAddon;
import com.zenmedor.arielacore.service.sensors.MotionDetectorSensor;
import com.zenmedor.testing.HaTest;
import com.zenmedor.testing.MqttBroker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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

    /** The payload of Home Assistant's newest mqtt.publish call on the topic, or null. */
    private String haPublished(String topic) {
        for (int i = ha.serviceCalls.size() - 1; i >= 0; i--) {
            JSONObject call = ha.serviceCalls.get(i);
            JSONObject data = call.optJSONObject("service_data");
            if ("publish".equals(call.optString("service")) && topic.equals(data.optString("topic"))) return data.optString("payload");
        }
        return null;
    }

    /** The message of the newest dialog shown. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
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
        app.sendStickyBroadcast(battery(42));
        waitFor("battery state", () -> has(ha.webhooks, "type", "update_sensor_states", "data", "\"state\":\"42.0\""));
        // motion reports on/off, so it is registered with no device class
        SensorsAddon.registerMobileAppSensor(app, SensorsAddon.SENSOR_MOTION_DETECTOR);
        waitFor("motion registered", () -> has(ha.webhooks, "type", "register_sensor", "data", "mobile_app_pixel_motion"));
        assertFalse(has(ha.webhooks, "data", "mobile_app_pixel_motion", "data", "device_class"));
        // Wi-Fi, ticked for MQTT after another sensor was on, is announced through Home Assistant's mqtt.publish
        waitFor("wifi discovery", () -> haPublished("homeassistant/sensor/android_pixel_wifi/config") != null);
    }

    @Test
    public void j30_mqttSetupTestsTheBrokerStoresSettingsAndStartsTheAddon() throws Exception {
        MqttBroker broker = new MqttBroker();
        broker.watch("#");
        try {
            Utils.setSharedValue(app, "setting_active_main_sensors", "[\"1\"]");
            Utils.setSharedValue(app, "setting_active_mqtt_sensors", "[\"1\"]");
            bindService();
            waitFor("connected", () -> ServiceClient.getInstance(app).getAuthState() == 2);
            Activity settings = Robolectric.buildActivity(ArielaSettingsActivity.class).setup().get();
            View root = settings.getWindow().getDecorView();
            ((CheckBox) root.findViewWithTag("setting_mqtt_enabled")).setChecked(true);
            ((Spinner) root.findViewWithTag("setting_mqtt_client")).setSelection(1); // built-in client
            shadowOf(Looper.getMainLooper()).idle();
            root.findViewWithTag("6").performClick();
            Activity setup = Robolectric.buildActivity(BaseFragmentActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
            EditText local = setup.findViewById(R.id.localIpEntry);
            local.setText("tcp://127.0.0.1:" + freePort());
            setup.findViewById(R.id.btnCheckConnection).performClick();
            waitFor("failure", () -> dialogText().equals(setup.getString(R.string.mqtt_connection_failed)));
            assertEquals("", Utils.getSharedStringValue(app, "setting_mqtt_local_address", ""));

            local.setText(broker.url);
            ((EditText) setup.findViewById(R.id.externalIPEntry)).setText(broker.url);
            setup.findViewById(R.id.btnCheckConnection).performClick();
            waitFor("success", () -> dialogText().equals(setup.getString(R.string.mqtt_connection_succeeded)));
            assertEquals(broker.url, Utils.getSharedStringValue(app, "setting_mqtt_local_address", ""));
            assertEquals(broker.url, Utils.getSharedStringValue(app, "setting_mqtt_external_address", ""));
            // the MQTT addon runs its own client: battery states reach the broker directly
            waitFor("state at the broker", () -> {
                app.sendStickyBroadcast(battery(55));
                return broker.messages.entrySet().stream().anyMatch(m -> m.getKey().startsWith("homeassistant/sensor/android_pixel_battery/") && m.getValue().contains("\"state\":55"));
            });
        } finally {
            broker.close();
        }
    }

    @Test
    public void j31_upToFiveNotificationEntitiesAreStored() {
        ServiceClient client = bindService();
        waitFor("entities", () -> client.getEntities().size() > 6);
        Activity screen = Robolectric.buildActivity(BaseFragmentActivity.class, fromSettings("7")).setup().get();
        JSONArray chosen = new JSONArray();
        for (int i = 0; i < 5; i++) {
            screen.findViewById(R.id.fab).performClick();
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
            chosen.put(((Entity) list.getAdapter().getItem(i)).id);
            list.getAdapter().getView(i, null, list).findViewById(R.id.parent).performClick();
        }
        Dialog fifth = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.fab).performClick(); // the sixth is refused
        assertEquals(screen.getString(R.string.notification_entities_max_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(fifth, ShadowDialog.getLatestDialog());
        assertEquals(chosen.toString(), Utils.getSharedStringValue(app, "setting_notification_entities", ""));
        assertEquals(5, ((ListView) screen.findViewById(R.id.notificationList)).getAdapter().getCount());
    }

    /** Puts the phone on a Wi-Fi network with the SSID and address (null: none). */
    private void wifi(String ssid, InetAddress address) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        if (address != null) shadowOf(info).setInetAddress(address);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        shadowOf(wm).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** device_tracker.see calls that put the phone at zone.home. */
    private long seenAtHome() {
        return ha.serviceCalls.stream().filter(c -> "see".equals(c.optString("service"))
                && String.valueOf(c.optJSONObject("service_data").optJSONArray("gps")).equals("[52.3731,4.8922]")).count();
    }

    /** Adds a network on the home networks screen through its dialog (zone: the first, zone.home). */
    private static void addNetwork(Activity screen, String name) {
        screen.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (name != null) ((EditText) dialog.findViewById(R.id.editWiFiName)).setText(name);
        dialog.findViewById(R.id.createBtn).performClick();
    }

    @Test
    public void j32_homeWifiAndIpZonesAreStoredAndConsultedByTheTracker() throws Exception {
        Utils.setSharedValue(app, "setting_tracker_type", "1");
        Utils.setSharedBooleanValue(app, "setting_device_tracker_see", true);
        wifi("Cabin", InetAddress.getLoopbackAddress());
        ha.putState("zone.workshop", "zoning", "{\"friendly_name\":\"Workshop\",\"latitude\":52.0907,\"longitude\":5.1214}");
        ServiceClient client = bindService();
        waitFor("entities", () -> client.getEntityById("zone.home") != null);
        assertEquals(0, seenAtHome());

        // IP mode lists the current address; it is removed and added again through the dialog
        Activity ip = Robolectric.buildActivity(HomeWifiChooseActivity.class, fromSettings("ip")).setup().get();
        ListView list = ip.findViewById(R.id.wifiList);
        list.getAdapter().getView(0, null, list).findViewById(R.id.removeBtn).performClick();
        assertEquals("[]", Utils.getSharedStringValue(app, "ha_home_ip_zone_networks", ""));
        addNetwork(ip, null); // prefilled with the phone's address
        String ipZone = "[{\"wifi\":\"" + InetAddress.getLoopbackAddress().getHostAddress() + "\",\"zone\":\"zone.home\"}]";
        assertEquals(ipZone, Utils.getSharedStringValue(app, "ha_home_ip_zone_networks", ""));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("home by IP", () -> seenAtHome() == 1);

        Activity ssid = Robolectric.buildActivity(HomeWifiChooseActivity.class, fromSettings("wifi")).setup().get();
        addNetwork(ssid, "Cabin");
        assertEquals("[{\"wifi\":\"Cabin\",\"zone\":\"zone.home\"}]", Utils.getSharedStringValue(app, "ha_home_zone_networks", ""));
        assertEquals(ipZone, Utils.getSharedStringValue(app, "ha_home_ip_zone_networks", ""));
        wifi("Cabin", null); // same network name, another address
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("home by Wi-Fi name", () -> seenAtHome() == 2);

        // a network mapped to another zone reports that zone's position
        Utils.setSharedValue(app, "ha_home_zone_networks", "[{\"wifi\":\"Shed\",\"zone\":\"zone.workshop\"}]");
        wifi("Shed", null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("at the workshop", () -> has(ha.serviceCalls, "service", "see", "service_data", "\"gps\":[52.0907,5.1214]"));
    }

    /** Enables the sensors for MQTT (Home Assistant's mqtt.publish, or the built-in client to the broker). */
    private void mqttSensors(String sensors, MqttBroker broker) {
        Utils.setSharedBooleanValue(app, "setting_mqtt_enabled", true);
        Utils.setSharedValue(app, "setting_active_main_sensors", sensors);
        Utils.setSharedValue(app, "setting_active_mqtt_sensors", sensors);
        if (broker == null) return;
        Utils.setSharedValue(app, "setting_mqtt_client", "1");
        Utils.setSharedValue(app, "setting_mqtt_local_address", broker.url);
        Utils.setSharedValue(app, "setting_mqtt_external_address", broker.url);
    }

    @Test
    public void j33_enabledSensorsPublishDiscoveryAndStates() throws Exception {
        mqttSensors("[\"1\",\"3\"]", null);
        Utils.setSharedValue(app, "setting_active_mobile_app_sensors", "[\"1\"]");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        bindService();
        waitFor("discovery", () -> haPublished("homeassistant/sensor/android_pixel_battery/config") != null);
        JSONObject config = new JSONObject(haPublished("homeassistant/sensor/android_pixel_battery/config"));
        assertEquals("{{ value_json.state }}", config.getString("value_template"));
        assertEquals("pixel Battery Sensor", config.getString("name"));
        waitFor("webhook id", () -> !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty());
        app.sendStickyBroadcast(battery(64));
        waitFor("state", () -> haPublished(config.optString("state_topic")) != null);
        assertEquals(64, new JSONObject(haPublished(config.getString("state_topic"))).getInt("state"));
        waitFor("webhook state", () -> has(ha.webhooks, "type", "update_sensor_states", "data", "\"state\":\"64.0\""));

        // the step counter counts from the day's first reading, and from 0 again on the next day
        String steps = new JSONObject(haPublished("homeassistant/sensor/android_pixel_steps/config")).getString("state_topic");
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            for (Object[] reading : new Object[][]{{"GMT-12:00", 100, 0}, {"GMT-12:00", 130, 30}, {"GMT+12:00", 150, 0}}) {
                java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone((String) reading[0])); // +12: the next day
                if ((int) reading[1] > 100) Thread.sleep(10100); // one reading each 10 s is sent
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                        sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), new float[]{(int) reading[1]}).build());
                waitFor(reading[1] + " steps", () -> String.valueOf(haPublished(steps)).contains("\"state\":" + reading[2] + ","));
            }
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void j34_mqttMessagesMakeThePhoneSpeakAndStartAnApp() throws Exception {
        MqttBroker broker = new MqttBroker();
        broker.watch("#");
        try {
            mqttSensors("[\"11\",\"15\"]", broker);
            bindService();
            waitFor("spoken", () -> {
                try {
                    broker.publish("homeassistant/tts/android_pixel_tts/tts", "Dinner is ready");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
                return tts != null && "Dinner is ready".equals(shadowOf(tts).getLastSpokenText());
            });
            ha.callService("mqtt", "publish", "{\"topic\":\"homeassistant/sensor/android_pixel_apps/startapp\",\"payload\":\"" + app.getPackageName() + "\"}");
            waitFor("app started", () -> {
                Intent started = shadowOf(app).getNextStartedActivity();
                return started != null && ArielaSplashActivity.class.getName().equals(started.getComponent().getClassName());
            });
        } finally {
            broker.close();
        }
    }

    @Test
    public void j35_aLocationFixIsReportedToDeviceTrackerAndTheWebhook() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Utils.setSharedValue(app, "setting_tracker_priority", "1"); // high accuracy: GPS
        Utils.setSharedBooleanValue(app, "setting_device_tracker_see", true);
        Utils.setSharedBooleanValue(app, "setting_device_tracker_mobile_app", true);
        bindService();
        waitFor("webhook id", () -> !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("device_tracker.see", () -> has(ha.serviceCalls, "service", "see", "service_data", "\"gps\":[48.8584,2.2945]"));
        waitFor("update_location", () -> has(ha.webhooks, "type", "update_location", "data", "\"gps\":[48.8584,2.2945]"));
        assertEquals("48.8584", ha.getState("device_tracker.pixel").optJSONObject("attributes").optString("latitude"));
    }

    private Notification ongoing() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(16661);
    }

    /** The ongoing notification's title; null while it is being reposted. */
    private String ongoingTitle() {
        Notification n = ongoing();
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void j36_ongoingNotificationShowsStateAndEntitiesAndASlotTapToggles() throws Exception {
        Utils.setSharedValue(app, "setting_notification_entities", "[\"light.living_room\",\"switch.coffee_maker\"]");
        ServiceClient client = bindService();
        waitFor("connected", () -> "Connected".equals(ongoingTitle()));
        waitFor("slots", () -> { Notification n = ongoing(); return client.getEntities().size() > 0 && n != null
                && ((TextView) n.bigContentView.apply(app, null).findViewById(R.id.entity2Name)).getText().length() > 0; });
        View slots = ongoing().bigContentView.apply(app, null);
        assertEquals(client.getEntityById("light.living_room").getFriendlyName(), ((TextView) slots.findViewById(R.id.entity1Name)).getText().toString());
        assertEquals(client.getEntityById("switch.coffee_maker").getFriendlyName(), ((TextView) slots.findViewById(R.id.entity2Name)).getText().toString());
        assertEquals(View.GONE, slots.findViewById(R.id.entity3).getVisibility());

        String before = ha.getState("switch.coffee_maker").optString("state");
        slots.findViewById(R.id.entity2).performClick();
        waitFor("toggled", () -> !before.equals(ha.getState("switch.coffee_maker").optString("state")));

        ha.stop();
        waitFor("disconnected", () -> "Disconnected".equals(ongoingTitle()));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void j40_cameraServerStreamsFramesAndMotionSetsTheSensor() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int port = freePort();
        Utils.setSharedBooleanValue(app, "setting_rtsp_camera_enabled", true);
        Utils.setSharedIntValue(app, "setting_streaming_port", port);
        mqttSensors("[\"28\"]", null);
        bindService();
        Object addons = field(field(service.get(), "mStateMachine"), "mAddons");
        waitFor("camera", () -> {
            try {
                Object streamer = ((java.util.Map<?, ?>) addons).get(7);
                return streamer != null && field(streamer, "mCameraEncoder") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Robolectric's camera delivers no preview frames itself: they are handed to the preview callback
        // (its YuvImage.compressToJpeg is native-only, so the served JPEG parts are empty here)
        ShadowCamera camera = shadowOf((Camera) field(field(((java.util.Map<?, ?>) addons).get(7), "mCameraEncoder"), "mCamera"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        Socket client = new Socket(InetAddress.getLoopbackAddress(), port);
        try {
            client.getOutputStream().write("GET /camera.mjpg HTTP/1.0\r\n\r\n".getBytes());
            new Thread(() -> {
                try {
                    byte[] b = new byte[8192];
                    for (int n; (n = client.getInputStream().read(b)) > 0; ) synchronized (got) { got.write(b, 0, n); }
                } catch (Exception ignored) {
                }
            }).start();
            byte[] dark = new byte[320 * 240 * 3 / 2], bright = new byte[dark.length];
            java.util.Arrays.fill(dark, (byte) 40);
            java.util.Arrays.fill(bright, (byte) 200);
            waitFor("frames", () -> {
                camera.invokePreviewCallback(dark);
                synchronized (got) { return got.toString().contains("--arielaframe\r\nContent-Type: image/jpeg"); }
            });
            assertTrue(got.toString().startsWith("HTTP/1.0 200 OK"));
            camera.invokePreviewCallback(bright);
            waitFor("motion", () -> has(ha.serviceCalls, "service_data", "android_pixel_motion", "service_data", "\\\"on\\\""));
            // motion again 4 s later: the sensor stays on, and goes off 5 s after the last motion
            String motion = new JSONObject(haPublished("homeassistant/sensor/android_pixel_motion/config")).getString("state_topic");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MotionDetectorSensor.MOTION_DETECTED_ACTION));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            Thread.sleep(1000);
            assertTrue(haPublished(motion).contains("\"on\""));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
            waitFor("off after the last motion", () -> haPublished(motion).contains("\"off\""));
        } finally {
            client.close();
        }
    }
}
