package com.zenmedor.ariela.fragments.serverconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.testing.HaTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J18–J24: the drawer's Server config screens against the Home Assistant stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest extends HaTest {

    BaseFragmentActivity activity;

    /** Opens Server config as the drawer does, once the service has the entities, then the entry with this title. */
    private void open(int entry) {
        ServiceClient client = bindService();
        waitFor("entities", () -> client.getEntityById("switch.coffee_maker") != null);
        Intent intent = new Intent(app, BaseFragmentActivity.class).putExtra("extra_fragment_id", 1)
                .putExtra("extra_title", app.getString(R.string.server_config_text));
        activity = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        click(app.getString(entry));
    }

    /** Taps the shown text (the row or button holding it). */
    private void click(String text) {
        waitFor("\"" + text + "\"", () -> find(activity.getWindow().getDecorView(), text, true) != null);
        find(activity.getWindow().getDecorView(), text, true).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shown(String text) {
        return find(activity.getWindow().getDecorView(), text, false) != null;
    }

    /** The view showing this text, or with tap the clickable view (row, button) holding it. */
    private static View find(View v, String text, boolean tap) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            while (tap && v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (v != null) return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text, tap);
            if (f != null) return f;
        }
        return null;
    }

    /** Opens a NiceSpinner's drop-down and taps the item. */
    private void pick(int spinner, String item) {
        waitFor("spinner filled", () -> ((TextView) activity.findViewById(spinner)).length() > 0);
        activity.findViewById(spinner).performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getCount(); i++) if (item.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
    }

    private List<String> calls() {
        List<String> out = new ArrayList<>();
        for (JSONObject c : ha.serviceCalls.toArray(new JSONObject[0])) out.add(c.optString("domain") + "." + c.optString("service"));
        return out;
    }

    @Test
    public void generalChecksConfigAndCallsMaintenanceServices() {
        open(R.string.general_text);
        click("Check configuration");
        waitFor("valid", () -> shown(app.getString(R.string.config_valid_text)));
        ha.configErrors = "Invalid config for [light]: platform missing";
        click("Check configuration");
        waitFor("invalid", () -> shown(app.getString(R.string.config_invalid_text)) && shown(ha.configErrors));
        for (String b : new String[]{"Reload groups", "Reload core", "Reload automations", "Reload scripts", "Restart", "Stop"}) click(b);
        waitFor("calls", () -> calls().containsAll(Arrays.asList("group.reload", "homeassistant.reload_core_config",
                "automation.reload", "script.reload", "homeassistant.restart", "homeassistant.stop")));
    }

    @Test
    public void usersAreListedCreatedAndDeletedButNotOneself() {
        open(R.string.users_text);
        waitFor("owner listed", () -> shown("Owner"));
        activity.findViewById(R.id.fab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.editName)).setText("Guest");
        ((TextView) add.findViewById(R.id.editUserName)).setText("guest");
        ((TextView) add.findViewById(R.id.editPassword)).setText("secret");
        add.findViewById(R.id.createBtn).performClick();
        waitFor("guest listed", () -> shown("Guest"));
        assertEquals(1, ha.users.get(1).optJSONArray("credentials").length());

        click("Guest");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("guest deleted", () -> !shown("Guest") && ha.users.size() == 1);

        click("Owner");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("refusal", () -> app.getString(R.string.unable_to_delete_own_account).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ha.users.size());
    }

    @Test
    @Config(qualifiers = "h2000dp") // every row on screen
    public void entityRegistryIsListed() {
        ha.platforms.put("switch.coffee_maker", "tplink");
        open(R.string.entity_registry_text);
        waitFor("registry rows", () -> shown("switch.coffee_maker") && shown("tplink"));
    }

    @Test
    public void servicesCallsTheChosenServiceWithJsonData() {
        open(R.string.services_text);
        waitFor("first service shown", () -> "homeassistant.turn_on".contentEquals(((TextView) activity.findViewById(R.id.servicesSpinner)).getText()));
        ((TextView) activity.findViewById(R.id.editServiceData)).setText("{\"entity_id\": \"switch.coffee_maker\"}");
        click("Call service");
        waitFor("the shown service called", () -> "on".equals(ha.getState("switch.coffee_maker").optString("state")));
        pick(R.id.servicesSpinner, "persistent_notification.create");
        ((TextView) activity.findViewById(R.id.editServiceData)).setText("{\"notification_id\": \"t1\", \"message\": \"Hi\"}");
        click("Call service");
        waitFor("notification", () -> ha.getState("persistent_notification.t1") != null);
        assertEquals("Hi", ha.getState("persistent_notification.t1").optJSONObject("attributes").optString("message"));
    }

    @Test
    public void statesSetsAnEntitysStateAndAttributes() {
        open(R.string.states_text);
        pick(R.id.entitiesSpinner, "sensor.outside_temperature");
        ((TextView) activity.findViewById(R.id.editState)).setText("31.5");
        ((TextView) activity.findViewById(R.id.editAttributes)).setText("{\"unit_of_measurement\": \"°F\""); // bad JSON: not sent
        click("Set state");
        ((TextView) activity.findViewById(R.id.editAttributes)).setText("{\"unit_of_measurement\": \"°F\"}");
        click("Set state");
        waitFor("state set", () -> "31.5".equals(ha.getState("sensor.outside_temperature").optString("state")));
        assertEquals("°F", ha.getState("sensor.outside_temperature").optJSONObject("attributes").optString("unit_of_measurement"));
        assertEquals(1, ha.restPosts.stream().filter(p -> p.optString("path").startsWith("/api/states/")).count());
    }

    @Test
    public void errorLogSaysNoErrorsThenListsEntries() {
        open(R.string.error_log);
        waitFor("no errors", () -> shown(app.getString(R.string.no_errors_text)));
        ha.log("ERROR", "Error setting up platform tplink", "components/switch/__init__.py");
        activity.onBackPressed();
        click(app.getString(R.string.error_log));
        waitFor("entry", () -> shown("Error setting up platform tplink") && shown("ERROR"));
        assertFalse(shown(app.getString(R.string.no_errors_text)));
    }

    @Test
    public void mqttPublishGoesThroughHomeAssistant() {
        open(R.string.mqtt_string);
        ((TextView) activity.findViewById(R.id.editTopic)).setText("home/phone/cmd");
        ((TextView) activity.findViewById(R.id.editPayload)).setText("ring");
        click("Publish");
        waitFor("mqtt.publish", () -> calls().contains("mqtt.publish"));
        JSONObject data = ha.serviceCalls.get(calls().indexOf("mqtt.publish")).optJSONObject("service_data");
        assertEquals("home/phone/cmd", data.optString("topic"));
        assertEquals("ring", data.optString("payload"));
        assertTrue(!data.has("entity_id"));
    }
}
