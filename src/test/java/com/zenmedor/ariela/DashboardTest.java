package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** J7-J14, J27: the dashboard (Lovelace and groups), operating entities, more-info, view/group editors, web UI. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends HaTest {

    private static final String[] CARDS = {"entities\",\"entities\":[{\"entity\":\"switch.coffee_maker\",\"name\":\"Coffee\"}]",
            "glance\",\"entities\":[\"light.living_room\"]", "picture-glance\",\"entities\":[\"switch.coffee_maker\"],\"image\":\"/local/a.png\"",
            "picture-entity\",\"entity\":\"camera.front_door\"", "markdown\",\"content\":\"Hello\"",
            "gauge\",\"entity\":\"sensor.outside_temperature\"", "iframe\",\"url\":\"/local/a.html\"",
            "media-control\",\"entity\":\"media_player.living_room_tv\"", "alarm-panel\",\"entity\":\"alarm_control_panel.home_alarm\"",
            "light\",\"entity\":\"light.living_room\"", "entity-button\",\"entity\":\"switch.coffee_maker\"", "shopping-list\"",
            "horizontal-stack\",\"cards\":[{\"type\":\"markdown\",\"content\":\"In stack\"}]",
            "thermostat\",\"entity\":\"climate.thermostat\"", "sensor\",\"entity\":\"sensor.outside_temperature\"",
            "conditional\",\"conditions\":[{\"entity\":\"switch.coffee_maker\",\"state\":\"off\"}],\"card\":{\"type\":\"markdown\",\"content\":\"Off\"}",
            "plant-status\",\"entity\":\"plant.basil\"", "picture-elements\",\"image\":\"/local/a.png\",\"elements\":[]",
            "weather-forecast\",\"entity\":\"weather.home\"", "picture\",\"image\":\"/local/a.png\"", "map\",\"entities\":[\"person.alex\"]",
            "custom:roku-card\",\"entity\":\"media_player.living_room_tv\"", "history-graph\",\"entities\":[\"sensor.outside_temperature\"]",
            "custom:xiaomi-vacuum-card\",\"entity\":\"vacuum.robot\"", "custom:light-entity-card\",\"entity\":\"light.living_room\"",
            "custom:bignumber-card\",\"entity\":\"sensor.outside_temperature\"", "custom:unknown-card\""};

    @Test
    public void lovelaceShowsVisibleViewsAsTabsEveryCardTypeBadgesAndLiveStates() throws Exception {
        ha.loadStates("[{\"entity_id\":\"plant.basil\",\"state\":\"ok\",\"attributes\":{\"friendly_name\":\"Basil\",\"moisture\":40}},"
                + "{\"entity_id\":\"weather.home\",\"state\":\"sunny\",\"attributes\":{\"friendly_name\":\"Weather\",\"temperature\":20,\"forecast\":[]}},"
                + "{\"entity_id\":\"vacuum.robot\",\"state\":\"docked\",\"attributes\":{\"friendly_name\":\"Robot\",\"battery_level\":90}}]");
        StringBuilder cards = new StringBuilder();
        for (String c : CARDS) cards.append(cards.length() == 0 ? "" : ",").append("{\"type\":\"").append(c).append("}");
        ha.setLovelace("{\"title\":\"My home\",\"views\":[{\"title\":\"Main\",\"badges\":[\"person.alex\"],\"cards\":[" + cards
                + "]},{\"title\":\"Hidden\",\"cards\":[]},{\"title\":\"Sensors\",\"cards\":[]}]}");
        Utils.setSharedValue(app, "setting_disabled_views", "[1]");
        DashboardActivity dashboard = start();

        assertEquals("MAIN\nSENSORS\n", texts(dashboard.findViewById(R.id.tabsRecycle)));
        View page = page(dashboard);
        assertTrue(texts(page.findViewById(R.id.peopleRecycle)).contains("Alex"));
        RecyclerView cardsView = page.findViewById(R.id.view_recycler);
        cardsView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60000, View.MeasureSpec.EXACTLY));
        cardsView.layout(0, 0, 1080, 60000);
        TreeSet<String> holders = new TreeSet<>();
        for (int i = 0; i < cardsView.getChildCount(); i++)
            holders.add(cardsView.getChildViewHolder(cardsView.getChildAt(i)).getClass().getSimpleName());
        assertEquals(CARDS.length, cardsView.getChildCount());
        assertEquals("[BigNumberCardHolder, ConditionalViewHolder, HorizontalStackViewHolder, LightEntityCardHolder, "
                + "LovelaceAlarmPanelHolder, LovelaceEntityButtonHolder, LovelaceGaugeViewHolder, LovelaceGlanceViewHolder, "
                + "LovelaceGroupViewHolder, LovelaceHistoryGraphHolder, LovelaceIFrameViewHolder, LovelaceLightPanelHolder, "
                + "LovelaceMapViewHolder, LovelacePictureElementsHolder, LovelacePictureStatusViewHolder, LovelaceRokuCardViewHolder, "
                + "LovelaceSensorPanelHolder, LovelaceThermostatHolder, LovelaceUnsupportedViewHolder, LovelaceWeatherForecastHolder, "
                + "LovelaceXiaomiVacuumViewHolder, MarkdownViewHolder, PictureCardViewHolder, PictureEntityViewHolder, "
                + "PictureGlanceViewHolder, ShoppingListViewHolder]", holders.toString());

        // live update: the entities card's row follows state_changed and keeps its card name
        assertTrue(texts(cardsView.getChildAt(0)).contains("Coffee\n"));
        ha.putState("switch.coffee_maker", "on", "{\"friendly_name\":\"Coffee maker\"}");
        waitFor("switch on", () -> find(cardsView.getChildAt(0), Switch.class).get(1).isChecked()); // [0]: header toggle
        assertTrue(texts(cardsView.getChildAt(0)).contains("Coffee\n"));

        // pull to refresh asks the server for the states again
        int asked = count("get_states");
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.swipe_refresh))).onRefresh();
        waitFor("states asked again", () -> count("get_states") > asked);
    }

    static final String CONTROLS = "[{\"entity_id\":\"group.controls\",\"state\":\"on\",\"attributes\":{\"friendly_name\":\"Controls\",\"view\":true,"
            + "\"entity_id\":[\"group.devices\"]}},{\"entity_id\":\"group.devices\",\"state\":\"on\",\"attributes\":{\"friendly_name\":\"Devices\",\"entity_id\":"
            + "[\"switch.coffee_maker\",\"scene.movie\",\"script.night\",\"input_number.volume\",\"input_select.mode\",\"input_text.note\","
            + "\"media_player.living_room_tv\",\"cover.garage_door\"]}},"
            + "{\"entity_id\":\"scene.movie\",\"state\":\"scening\",\"attributes\":{\"friendly_name\":\"Movie\"}},"
            + "{\"entity_id\":\"script.night\",\"state\":\"off\",\"attributes\":{\"friendly_name\":\"Night\"}},"
            + "{\"entity_id\":\"input_select.mode\",\"state\":\"Home\",\"attributes\":{\"friendly_name\":\"Mode\",\"options\":[\"Home\",\"Away\"]}},"
            + "{\"entity_id\":\"input_text.note\",\"state\":\"hi\",\"attributes\":{\"friendly_name\":\"Note\",\"min\":0,\"max\":50}}]";

    @Test
    public void groupsDashboardShowsOneTabPerViewGroupWithControlRows() {
        ha.loadStates(CONTROLS);
        Utils.setSharedBooleanValue(app, "setting_lovelace_ui", false);
        DashboardActivity dashboard = start();
        ViewGroup tabs = dashboard.findViewById(R.id.tabsRecycle);
        assertEquals("HOME\nCONTROLS\n", texts(tabs));
        assertShows(page(dashboard), "Thermostat\n", "Garage Door\nclosed\n");
        tabs.getChildAt(1).performClick();
        waitFor("controls page", () -> texts(page(dashboard)).contains("Devices\n"));
        View rows = page(dashboard);
        assertShows(rows, "Coffee Maker\n", "Movie\n", "Night\n", "Volume\n", "Mode\n", "Note\n", "Living Room TV\n", "Garage Door\n");
        assertEquals(2, find(rows, Switch.class).size()); // group toggle and switch row
        assertEquals(1, find(rows, android.widget.SeekBar.class).size());
        assertEquals(1, find(rows, com.zenmedor.ariela.common.nicespinner.NiceSpinner.class).size());
    }

    /** The page the pager shows now. */
    static View page(DashboardActivity dashboard) {
        for (androidx.fragment.app.Fragment f : dashboard.getSupportFragmentManager().getFragments())
            if (f.isResumed() && f.getView() != null) return f.getView();
        return null;
    }

    private DashboardActivity start() {
        bindService();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("tabs", () -> dashboard.findViewById(R.id.tabsRecycle).getVisibility() == View.VISIBLE
                && ((ViewGroup) dashboard.findViewById(R.id.tabsRecycle)).getChildCount() > 0);
        waitFor("cards", () -> { RecyclerView r = page(dashboard) == null ? null : page(dashboard).findViewById(R.id.view_recycler);
            return r != null && r.getChildCount() > 0; });
        return dashboard;
    }

    private int count(String type) {
        int n = 0;
        synchronized (ha.wsMessages) {
            for (org.json.JSONObject m : ha.wsMessages) if (type.equals(m.optString("type"))) n++;
        }
        return n;
    }

    static void assertShows(View v, String... shown) {
        for (String s : shown) assertTrue(s + " in " + texts(v), texts(v).contains(s));
    }

    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
