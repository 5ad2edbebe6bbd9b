package com.zenmedor.ariela.service.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenmedor.ariela.moreoptions.ClimateOptionsActivity;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J37: a one-tap action (widget, notification slot) sent to BootReceiver reaches the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OneTapActionTest extends HaTest {

    private Intent tap(String entityId) {
        Intent tap = new Intent(app, BootReceiver.class).setAction(entityId).putExtra("extra_item_id", entityId);
        app.sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        return tap;
    }

    @Test
    public void tapTogglesThroughTheRunningService() throws Exception {
        ServiceClient client = bindService();
        waitFor("entities", () -> client.getAuthState() == 2 && client.getEntityById("switch.coffee_maker") != null);
        markServiceRunning();
        runJob(tap("switch.coffee_maker"));
        // the job forwards the tap to the running service as a (foreground) service start
        java.util.List<Intent> started = shadowOf(app).getAllStartedServices();
        service.withIntent(started.get(started.size() - 1)).startCommand(0, 1);
        waitFor("switch on", () -> "on".equals(ha.getState("switch.coffee_maker").optString("state")));
    }

    @Test
    public void withoutTheServiceTapsGoOverRestAndAClimateOpensTheThermostat() {
        Utils.setSharedBooleanValue(app, "SETTING_KEY_HAS_API_COMPONENT", true);
        tap("light.living_room");
        waitFor("light off", () -> "off".equals(ha.getState("light.living_room").optString("state")));
        tap("cover.garage_door");
        waitFor("cover open", () -> "open".equals(ha.getState("cover.garage_door").optString("state")));
        tap("climate.thermostat");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ClimateOptionsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("climate.thermostat", opened.getStringExtra("extra_climate_item"));
    }
}
