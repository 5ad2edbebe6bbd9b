package com.zenmedor.ariela.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.testing.HaTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J42: pushes through ArielaFirebaseService: notification with actions, dismiss by tag, action callback, silent commands. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends HaTest {

    private ArielaFirebaseService fcm;
    private NotificationManager notifications;

    @Before
    public void registeredAtTheServer() throws Exception {
        ha.registrations.add(new JSONObject().put("webhook_id", "hook1").put("device_name", "Phone"));
        Utils.setSharedValue(app, "setting_key_mobile_app_id", "hook1");
        Utils.setSharedValue(app, "SETTING_KEY_HA_VERSION", ha.version);
        FirebaseApp.initializeApp(app); // FirebaseInitProvider does this when the app's process starts
        fcm = Robolectric.buildService(ArielaFirebaseService.class).create().get();
        notifications = app.getSystemService(NotificationManager.class);
    }

    private void push(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        fcm.onMessageReceived(new RemoteMessage(data));
    }

    private boolean webhook(String type) {
        return ha.webhooks.toString().contains("\"type\":\"" + type + "\"");
    }

    @Test
    public void pushShowsActionsAnActionFiresTheEventAndDismissRemovesIt() throws Exception {
        push("title", "Door", "body", "Front door open", "tag", "42", "notification_api", "mobile_app",
                "actions", "[{\"action\":\"open_door\",\"title\":\"Open\"}]");
        Notification shown = shadowOf(notifications).getNotification(42);
        assertEquals("Door", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open", shown.actions[0].title.toString());
        shown.actions[0].actionIntent.send(); // FirebaseReceiver
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("ariela_notification_clicked", () -> ha.webhooks.toString().contains("open_door"));
        assertNull(shadowOf(notifications).getNotification(42));

        push("title", "Door", "body", "Still open", "tag", "42");
        assertEquals("Still open", shadowOf(notifications).getNotification(42).extras.getString(Notification.EXTRA_TEXT));
        push("tag", "42", "dismiss", "true");
        assertNull(shadowOf(notifications).getNotification(42));
    }

    @Test
    public void silentCommandsSendTheirUpdates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.1);
        here.setLongitude(4.3);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        push("body", "message_device_tracker_update");
        waitFor("update_location", () -> webhook("update_location"));
        assertEquals(52.1, ha.getState("device_tracker.phone").optJSONObject("attributes").optDouble("latitude"), 0.001);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        push("body", "message_battery_sensor_update");
        waitFor("battery update", () -> ha.webhooks.toString().contains("_battery"));
        push("body", "message_alarm_sensor_update");
        waitFor("next alarm update", () -> ha.webhooks.toString().contains("_nextalarm"));
        assertEquals(0, shadowOf(notifications).size());
    }
}
