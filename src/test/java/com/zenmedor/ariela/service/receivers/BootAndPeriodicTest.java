package com.zenmedor.ariela.service.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.zenmedor.ariela.ArielaSplashActivity;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** J41: boot auto-start, the periodic alarm and its short-lived update, restart after an update. */
@RunWith(RobolectricTestRunner.class)
public class BootAndPeriodicTest extends HaTest {

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheServiceAndThePeriodicAlarmRunsTheUpdateJob() throws Exception {
        Utils.setSharedBooleanValue(app, "settings_start_boot", true);
        Utils.setSharedBooleanValue(app, "SETTING_KEY_HAS_API_COMPONENT", true); // as a session with HA's api leaves it
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        broadcast(boot);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ArielaService.class.getName(), started.getComponent().getClassName());
        runJob(boot);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("zone.devicetracking", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + 299000);

        // the started service cancels the alarm while it runs, and re-arms it when it stops
        service = Robolectric.buildService(ArielaService.class, started).create();
        assertEquals(0, alarms.getScheduledAlarms().size());
        service.destroy();
        service = null;
        alarm = alarms.peekNextScheduledAlarm();
        ha.wsMessages.clear();

        // the alarm's firing runs the short-lived update in the job service, which re-arms the alarm
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        runJob(shadowOf(alarm.operation).getSavedIntent());
        assertTrue(ha.wsMessages.toString().contains("get_states"));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void bootInSplashModeOpensTheSplashAndAnUpdateReopensTheDashboard() {
        Utils.setSharedBooleanValue(app, "settings_start_boot", true);
        Utils.setSharedValue(app, "setting_startup_boot_mode", "1");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ArielaSplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());

        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        Utils.setSharedBooleanValue(app, "settings_start_update", true);
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
