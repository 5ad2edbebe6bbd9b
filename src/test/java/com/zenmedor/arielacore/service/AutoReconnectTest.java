package com.zenmedor.arielacore.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J39: with auto-reconnect on, the service opens a new session some seconds after the server drops it. */
@RunWith(RobolectricTestRunner.class)
public class AutoReconnectTest extends HaTest {

    @Test
    public void serviceReconnectsAfterTheServerDropsTheSocket() {
        Utils.setSharedBooleanValue(app, "settings_autoreconnect", true);
        ServiceClient client = bindService();
        ServiceSessionTest.Listener listener = new ServiceSessionTest.Listener();
        client.addListener(listener);
        waitFor("authenticated", () -> client.getAuthState() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past ServiceClient's one-off 5-s connect check

        ha.dropWebsockets();
        waitFor("disconnect", () -> listener.disconnected);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("no retry before the delay", 1, sessions());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor("new session", () -> sessions() == 2 && client.getAuthState() == 2);
    }

    private long sessions() {
        return ha.wsMessages.stream().filter(m -> "auth".equals(m.optString("type"))).count();
    }
}
