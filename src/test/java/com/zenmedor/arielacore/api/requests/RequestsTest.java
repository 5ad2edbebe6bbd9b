package com.zenmedor.arielacore.api.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON that request classes make, as HassWebSocket sends it. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    @Test
    public void subscribeEventsNamesTheEventType() throws Exception {
        JSONObject json = new JSONObject(new SubscribeEventsRequest("state_changed").toAson().toString());
        assertEquals("subscribe_events", json.getString("type"));
        assertEquals("state_changed", json.getString("event_type"));
    }

    @Test
    public void serviceCallCarriesServiceData() throws Exception {
        ServiceData data = new ServiceData("light.kitchen");
        data.put("brightness", 120);
        JSONObject json = new JSONObject(new ServiceRequest("light", "turn_on", data).toAson().toString());
        assertEquals("call_service", json.getString("type"));
        assertEquals("light", json.getString("domain"));
        assertEquals("turn_on", json.getString("service"));
        assertEquals("light.kitchen", json.getJSONObject("service_data").getString("entity_id"));
        assertEquals(120, json.getJSONObject("service_data").getInt("brightness"));
    }

    @Test
    public void emptyEntityIdIsLeftOut() throws Exception {
        JSONObject json = new JSONObject(new ServiceRequest("homeassistant", "restart", "").toAson().toString());
        assertFalse(json.getJSONObject("service_data").has("entity_id"));
    }
}
