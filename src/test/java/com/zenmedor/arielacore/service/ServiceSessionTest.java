package com.zenmedor.arielacore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J6, J46: the service's live session with the Home Assistant stand-in, driven through ServiceClient. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSessionTest extends HaTest {

    static class Listener implements IServiceClientCallback {
        final List<Entity> updates = new ArrayList<>();
        Map<String, Entity> entities;
        boolean disconnected;
        public void onEntitiesAvailable(Map<String, Entity> e) { entities = e; }
        public void onEntityUpdated(Entity entity) { updates.add(entity); }
        public void onSwitchServerEvent() { }
        public void onServiceConnected() { }
        public void onWebsocketConnected() { }
        public void onWebsocketDisconnected() { disconnected = true; }
        public void onLovelaceConfigurationChanged() { }
    }

    @Test
    public void sessionAuthenticatesLoadsStatesAndTogglesAnEntity() {
        ServiceClient client = bindService();
        Listener listener = new Listener();
        client.addListener(listener);
        waitFor("authenticated", () -> client.getAuthState() == 2);
        waitFor("entities", () -> listener.entities != null && listener.entities.containsKey("switch.coffee_maker"));

        Entity sw = client.getEntityById("switch.coffee_maker");
        String before = sw.getCurrentState();
        assertTrue(client.send(new ToggleRequest(sw, !"on".equals(before)), null));
        waitFor("state_changed", () -> !listener.updates.isEmpty());
        assertNotEquals(before, ha.getState("switch.coffee_maker").optString("state"));
        assertEquals("switch.coffee_maker", listener.updates.get(0).id);
        // get_config was read: the version and units are stored
        waitFor("config", () -> !Utils.getSharedStringValue(app, "SETTING_KEY_HA_VERSION", "").isEmpty());
        // mobile_app registration saved its webhook id
        waitFor("webhook id", () -> !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty());
        assertEquals(1, ha.registrations.size());
    }

    @Test
    public void temporaryTokenIsSwappedForALongLivedOne() {
        Utils.setSharedBooleanValue(app, "ha_server_temporary_key", true);
        ServiceClient client = bindService();
        waitFor("long-lived token", () -> !TOKEN.equals(Utils.getSharedStringValue(app, "ha_server_password_key", TOKEN)));
        assertTrue(ha.tokens.containsKey(Utils.getSharedStringValue(app, "ha_server_password_key", "")));
        assertFalse(Utils.getSharedBooleanValue(app, "ha_server_temporary_key", true));
    }

    @Test
    public void badTokenEndsDisconnectedAndTellsListeners() {
        Utils.setSharedValue(app, "ha_server_password_key", "wrong");
        ServiceClient client = bindService();
        Listener listener = new Listener();
        client.addListener(listener);
        waitFor("disconnect", () -> listener.disconnected);
        assertNotEquals(2, client.getAuthState());
    }
}
