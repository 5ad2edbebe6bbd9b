package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.function.BooleanSupplier;

/** J7-J14, J27: the dashboard (Lovelace and groups), operating entities, more-info, view/group editors, web UI. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends HaTest {

    private static final String[] CARDS = {"entities\",\"entities\":[{\"entity\":\"switch.coffee_maker\",\"name\":\"Coffee\"},\"timer.tea\"]",
            "glance\",\"entities\":[\"light.living_room\"]", "picture-glance\",\"entities\":[\"switch.coffee_maker\"],\"image\":\"/local/a.png\"",
            "picture-entity\",\"entity\":\"camera.front_door\",\"show_name\":false", "markdown\",\"content\":\"Hello\"",
            "gauge\",\"entity\":\"sensor.outside_temperature\"", "iframe\",\"url\":\"/local/a.html\"",
            "media-control\",\"entity\":\"media_player.living_room_tv\"", "alarm-panel\",\"entity\":\"alarm_control_panel.home_alarm\"",
            "light\",\"entity\":\"light.living_room\"", "entity-button\",\"entity\":\"switch.coffee_maker\"", "shopping-list\"",
            "horizontal-stack\",\"cards\":[{\"type\":\"markdown\",\"content\":\"In stack\"}]",
            "thermostat\",\"entity\":\"climate.thermostat\"", "sensor\",\"entity\":\"sensor.outside_temperature\"",
            "conditional\",\"conditions\":[{\"entity\":\"switch.coffee_maker\",\"state\":\"off\"}],\"card\":{\"type\":\"markdown\",\"content\":\"Off\"}",
            "plant-status\",\"entity\":\"plant.basil\"", "picture-elements\",\"image\":\"/local/a.png\",\"elements\":[{\"type\":\"state-label\",\"entity\":\"sensor.outside_temperature\",\"suffix\":\" °C\"}]",
            "weather-forecast\",\"entity\":\"weather.home\",\"name\":\"Backyard\"", "picture\",\"image\":\"/local/a.png\"", "map\",\"entities\":[\"person.alex\"]",
            "custom:roku-card\",\"entity\":\"media_player.living_room_tv\"", "history-graph\",\"entities\":[\"sensor.outside_temperature\"]",
            "custom:xiaomi-vacuum-card\",\"entity\":\"vacuum.robot\"", "custom:light-entity-card\",\"entity\":\"light.living_room\"",
            "custom:bignumber-card\",\"entity\":\"sensor.outside_temperature\"", "custom:unknown-card\""};

    @Test
    public void lovelaceShowsVisibleViewsAsTabsEveryCardTypeBadgesAndLiveStates() throws Exception {
        ha.loadStates("[{\"entity_id\":\"plant.basil\",\"state\":\"ok\",\"attributes\":{\"friendly_name\":\"Basil\",\"moisture\":40}},"
                + "{\"entity_id\":\"weather.home\",\"state\":\"sunny\",\"attributes\":{\"friendly_name\":\"Weather\",\"temperature\":20,\"forecast\":[]}},"
                + "{\"entity_id\":\"vacuum.robot\",\"state\":\"docked\",\"attributes\":{\"friendly_name\":\"Robot\",\"battery_level\":90}},"
                + "{\"entity_id\":\"timer.tea\",\"state\":\"active\",\"attributes\":{\"friendly_name\":\"Tea\",\"remaining\":\"0:05:00\"}},"
                + "{\"entity_id\":\"group.garden\",\"state\":\"on\",\"attributes\":{\"friendly_name\":\"Garden\",\"view\":true,\"entity_id\":[\"switch.coffee_maker\"]}}]");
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
        // picture-entity shows its state without its name; a state label shows its state at once; the weather card its name
        cardsView.getViewTreeObserver().dispatchOnGlobalLayout(); // as the window does after a layout pass
        assertTrue(texts(cardsView.getChildAt(3)).toLowerCase().contains("idle"));
        assertTrue(texts(cardsView.getChildAt(17)).contains("12.5 °C"));
        assertTrue(texts(cardsView.getChildAt(18)).contains("Backyard"));

        // a timer resumed after a pause counts down from its reloaded remaining time
        waitFor("timer counted 10 s", () -> texts(cardsView.getChildAt(0)).contains("04:50"));
        ha.putState("timer.tea", "paused", "{\"friendly_name\":\"Tea\",\"remaining\":\"0:04:57\"}");
        ha.putState("timer.tea", "active", "{\"friendly_name\":\"Tea\",\"remaining\":\"0:04:49\"}");
        waitFor("resumed timer", () -> texts(cardsView.getChildAt(0)).contains("04:4")); // not 10 s less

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

        // with no Lovelace config the views are made from the groups; default_view is the localised Home
        org.json.JSONObject home = new org.json.JSONObject(ha.getState("group.default_view").getJSONObject("attributes").toString());
        ha.putState("group.default_view", "on", home.put("friendly_name", "default_view").toString());
        Utils.setSharedValue(app, "setting_disabled_views", "[]");
        ha.setLovelace(null);
        waitFor("views from the groups", () -> texts(dashboard.findViewById(R.id.tabsRecycle)).startsWith("HOME\n"));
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
    public void groupsDashboardShowsOneTabPerViewGroupWithControlRows() throws Exception {
        ha.loadStates(CONTROLS);
        org.json.JSONObject home = new org.json.JSONObject(ha.getState("group.default_view").getJSONObject("attributes").toString());
        ha.putState("group.default_view", "on", home.put("friendly_name", "default_view").toString()); // shown as the localised Home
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

    private RecyclerView cards;

    private View card(int i) {
        return cards.findViewHolderForAdapterPosition(i).itemView;
    }

    private View row(int i) {
        return ((RecyclerView) card(0).findViewById(R.id.childRecycler)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static void seek(View bar, int progress) {
        ((android.widget.SeekBar) bar).setProgress(progress);
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
    }

    interface Step { void run() throws Exception; }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h8000dp")
    public void rowsAndCardsSendTheServiceCallAndShowTheNewState() throws Exception {
        ha.loadStates(CONTROLS);
        ha.loadStates("[{\"entity_id\":\"fan.ceiling\",\"state\":\"on\",\"attributes\":{\"friendly_name\":\"Fan\",\"speed\":\"low\",\"speed_list\":[\"low\",\"medium\",\"high\"]}},"
                + "{\"entity_id\":\"vacuum.robot\",\"state\":\"docked\",\"attributes\":{\"friendly_name\":\"Robot\",\"battery_level\":90}}]");
        String call = "{\"action\":\"call-service\",\"service\":\"script.turn_on\",\"service_data\":{\"entity_id\":\"script.night\"}}";
        ha.setLovelace("{\"views\":[{\"title\":\"Main\",\"cards\":[{\"type\":\"entities\",\"entities\":[\"switch.coffee_maker\",\"scene.movie\",\"script.night\","
                + "\"input_number.volume\",\"input_select.mode\",\"input_text.note\",\"media_player.living_room_tv\",\"cover.garage_door\","
                + "{\"type\":\"custom:slider-entity-row\",\"entity\":\"climate.thermostat\"},{\"type\":\"custom:slider-entity-row\",\"entity\":\"fan.ceiling\"},"
                + "{\"type\":\"custom:slider-entity-row\",\"entity\":\"cover.garage_door\",\"attribute\":\"position\"},"
                + "{\"type\":\"custom:slider-entity-row\",\"entity\":\"media_player.living_room_tv\"},{\"type\":\"custom:slider-entity-row\",\"entity\":\"light.living_room\"},"
                + "{\"type\":\"custom:slider-entity-row\",\"entity\":\"input_number.volume\"}]},"
                + "{\"type\":\"custom:light-entity-card\",\"entity\":\"light.living_room\"},{\"type\":\"custom:xiaomi-vacuum-card\",\"entity\":\"vacuum.robot\"},"
                + "{\"type\":\"alarm-panel\",\"entity\":\"alarm_control_panel.home_alarm\"},"
                + "{\"type\":\"custom:roku-card\",\"entity\":\"media_player.living_room_tv\",\"power\":{\"tap_action\":" + call.replace("script.turn_on", "media_player.turn_off").replace("script.night", "media_player.living_room_tv") + "}},"
                + "{\"type\":\"entity-button\",\"entity\":\"script.night\",\"tap_action\":" + call + "}]},{\"title\":\"Other\",\"cards\":[]}]}");
        DashboardActivity dashboard = start();
        cards = page(dashboard).findViewById(R.id.view_recycler);
        Object[][] steps = {
                {(Step) () -> row(0).findViewById(R.id.state_switch).performClick(), "switch.turn_on", "entity_id=switch.coffee_maker",
                        (BooleanSupplier) () -> ((Switch) row(0).findViewById(R.id.state_switch)).isChecked()},
                {(Step) () -> row(1).findViewById(R.id.scene_button).performClick(), "scene.turn_on", "entity_id=scene.movie", null},
                {(Step) () -> row(2).findViewById(R.id.scene_button).performClick(), "script.turn_on", "entity_id=script.night", null},
                {(Step) () -> seek(row(3).findViewById(R.id.seekBar), 70), "input_number.set_value", "value=70", shows(() -> row(3), "70")},
                {(Step) () -> { row(4).findViewById(R.id.input_spinner).performClick();
                    ((android.widget.ListView) org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0); },
                        "input_select.select_option", "option=Away", shows(() -> row(4), "Away")},
                {(Step) () -> { TextView t = row(5).findViewById(R.id.editInput); t.setText("bye"); t.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE); },
                        "input_text.set_value", "value=bye", shows(() -> row(5), "bye")},
                {(Step) () -> row(6).findViewById(R.id.media_next).performClick(), "media_player.media_next_track", "entity_id=media_player.living_room_tv", null},
                {(Step) () -> row(7).findViewById(R.id.upBtn).performClick(), "cover.open_cover", "entity_id=cover.garage_door", shows(() -> row(7), "open")},
                {(Step) () -> seek(row(8).findViewById(R.id.seekBar), 14), "climate.set_temperature", "temperature=21", shows(() -> row(8), "21")},
                {(Step) () -> seek(row(9).findViewById(R.id.seekBar), 2), "fan.turn_on", "speed=high", shows(() -> row(9), "high")},
                {(Step) () -> seek(row(10).findViewById(R.id.seekBar), 40), "cover.set_cover_position", "position=40",
                        (BooleanSupplier) () -> ((android.widget.SeekBar) row(10).findViewById(R.id.seekBar)).getProgress() == 40},
                {(Step) () -> seek(row(11).findViewById(R.id.seekBar), 65), "media_player.volume_set", "volume_level=0.65", shows(() -> row(11), "65%")},
                {(Step) () -> seek(row(12).findViewById(R.id.seekBar), 255), "light.turn_on", "brightness=255", shows(() -> row(12), "255")}, // no attribute: brightness
                {(Step) () -> seek(card(1).findViewById(R.id.brightness_slider), 100), "light.turn_on", "brightness=100",
                        (BooleanSupplier) () -> ((android.widget.SeekBar) card(1).findViewById(R.id.brightness_slider)).getProgress() == 100},
                {(Step) () -> { View w = card(1).findViewById(R.id.colorPickerView);
                    w.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, w.getWidth() / 4f, w.getHeight() / 2f, 0));
                    w.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, w.getWidth() / 4f, w.getHeight() / 2f, 0)); },
                        "light.turn_on", "entity_id=light.living_room", (BooleanSupplier) () -> ha.serviceCalls.get(ha.serviceCalls.size() - 1).optJSONObject("service_data").has("rgb_color")},
                {(Step) () -> card(2).findViewById(R.id.startBtn).performClick(), "vacuum.start", "entity_id=vacuum.robot", null}, // the card shows the "status" attribute
                {(Step) () -> card(2).findViewById(R.id.spotBtn).performClick(), "vacuum.clean_spot", "entity_id=vacuum.robot", null},
                {(Step) () -> card(2).findViewById(R.id.homeBtn).performClick(), "vacuum.return_to_base", "entity_id=vacuum.robot", null},
                {(Step) () -> { ((TextView) card(3).findViewById(R.id.editPassword)).setText("1234"); card(3).findViewById(R.id.armAwayBtn).performClick(); },
                        "alarm_control_panel.alarm_arm_away", "code=1234", (BooleanSupplier) () -> card(3).findViewById(R.id.panelArmed).getVisibility() == View.VISIBLE},
                {(Step) () -> card(4).findViewById(R.id.powerBtn).performClick(), "media_player.turn_off", "entity_id=media_player.living_room_tv", null},
                {(Step) () -> card(5).findViewById(R.id.parent).performClick(), "script.turn_on", "entity_id=script.night", null}};
        assertEquals(180, ((android.widget.SeekBar) row(12).findViewById(R.id.seekBar)).getProgress()); // the light's brightness
        assertEquals(30, ((android.widget.SeekBar) row(13).findViewById(R.id.seekBar)).getProgress()); // the input_number's "30.0"
        for (Object[] step : steps) {
            int before = ha.serviceCalls.size();
            ((Step) step[0]).run();
            waitFor(step[1] + " sent", () -> ha.serviceCalls.size() > before);
            org.json.JSONObject sent = ha.serviceCalls.get(before);
            assertEquals(sent.getString("domain") + "." + sent.getString("service"), step[1]);
            String[] kv = ((String) step[2]).split("=");
            assertEquals(step[1] + " " + sent, kv[1], sent.getJSONObject("service_data").optString(kv[0]));
            if (step[3] != null) waitFor(step[1] + " shown", (BooleanSupplier) step[3]);
        }
    }

    interface DialogStep { void run(android.app.Dialog d) throws Exception; }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h8000dp")
    public void moreInfoDialogOperatesTheEntityAndDrawsItsHistory() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT-05:00")); // the app asks from "now-1d" at the phone's offset, not +01:00
        try {
            ha.putState("sensor.outside_temperature", "13.5", "{\"friendly_name\":\"Outside temperature\",\"unit_of_measurement\":\"°C\"}");
            ha.putState("vacuum.robot", "cleaning", "{\"friendly_name\":\"Robot\",\"battery_level\":90}");
            ha.setLovelace("{\"views\":[{\"title\":\"Main\",\"cards\":[{\"type\":\"entities\",\"entities\":[\"switch.coffee_maker\",\"light.living_room\","
                    + "\"alarm_control_panel.home_alarm\",\"media_player.living_room_tv\",\"sensor.outside_temperature\",\"vacuum.robot\"]}]},{\"title\":\"Other\",\"cards\":[]}]}");
            DashboardActivity dashboard = start();
            cards = page(dashboard).findViewById(R.id.view_recycler);
            Object[][] steps = {
                    {(Step) () -> row(0).findViewById(R.id.mainContent).performClick(), (DialogStep) d -> d.findViewById(R.id.state_switch).performClick(),
                            "switch.turn_on", "entity_id=switch.coffee_maker"},
                    {(Step) () -> row(1).findViewById(R.id.mainContent).performClick(), (DialogStep) d -> seek(d.findViewById(R.id.brightness_slider), 50),
                            "light.turn_on", "brightness=50"},
                    {(Step) () -> row(2).findViewById(R.id.content).performClick(), (DialogStep) d -> {
                        ((TextView) d.findViewById(R.id.editPassword)).setText("4321"); d.findViewById(R.id.armAwayBtn).performClick(); },
                            "alarm_control_panel.alarm_arm_away", "code=4321"},
                    {(Step) () -> row(3).findViewById(R.id.moreBtn).performClick(), (DialogStep) d -> d.findViewById(R.id.muteBtn).performClick(),
                            "media_player.volume_mute", "is_volume_muted=true"},
                    {(Step) () -> row(5).findViewById(R.id.content).performClick(), (DialogStep) d -> d.findViewById(R.id.vacuum_home).performClick(),
                            "vacuum.return_to_base", "entity_id=vacuum.robot"}};
            for (Object[] step : steps) {
                ((Step) step[0]).run();
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                assertTrue(dialog instanceof com.zenmedor.ariela.moreoptions.AdvEntityInfoDialog && dialog.isShowing());
                int before = ha.serviceCalls.size();
                ((DialogStep) step[1]).run(dialog);
                waitFor(step[2] + " sent", () -> ha.serviceCalls.size() > before);
                org.json.JSONObject sent = ha.serviceCalls.get(before);
                assertEquals(step[2], sent.getString("domain") + "." + sent.getString("service"));
                String[] kv = ((String) step[3]).split("=");
                assertEquals(step[2] + " " + sent, kv[1], sent.getJSONObject("service_data").optString(kv[0]));
                dialog.dismiss();
            }
            Thread.sleep(1100); // the app asks up to now in whole seconds: the states must be older than that
            row(4).findViewById(R.id.content).performClick();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            waitFor("history graph", () -> dialog.findViewById(R.id.chartLayout).getVisibility() == View.VISIBLE);
            com.github.mikephil.charting.charts.LineChart chart = dialog.findViewById(R.id.chart1);
            com.github.mikephil.charting.interfaces.datasets.ILineDataSet points = chart.getLineData().getDataSets().get(0);
            assertEquals(12.5, points.getEntryForIndex(0).getY(), 0.01); // the state at the start, then 13.5
            assertEquals(13.5, points.getEntryForIndex(points.getEntryCount() - 1).getY(), 0.01);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void lovelaceViewEditorSavesTitleIconBadgesHidesAndDeletesViews() throws Exception {
        String md = "\"cards\":[{\"type\":\"markdown\",\"content\":\"Hi\"}]}";
        ha.setLovelace("{\"views\":[{\"title\":\"Main\",\"badges\":[\"sensor.gone_away\",\"person.alex\",\"sensor.outside_temperature\"]," + md
                + ",{\"title\":\"Sensors\"," + md + ",{\"title\":\"Third\"," + md + "]}");
        DashboardActivity dashboard = start();
        ViewGroup tabs = dashboard.findViewById(R.id.tabsRecycle);
        tabs.getChildAt(0).performLongClick();
        android.app.Dialog editor = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView title = editor.findViewById(R.id.editTitle);
        waitFor("view loaded", () -> "Main".contentEquals(title.getText()));
        title.setText("Start");
        ((TextView) editor.findViewById(R.id.editIcon)).setText("mdi:star");
        editor.findViewById(R.id.btnBadges).performClick();
        android.widget.ListView badges = editor.findViewById(R.id.listView);
        badges.getAdapter().getView(0, null, badges).findViewById(R.id.removeBtn).performClick(); // person.alex, after the unknown id that has no row
        editor.findViewById(R.id.addButton).performClick();
        android.widget.ListView choices = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            View choice = choices.getAdapter().getView(i, null, choices);
            if ("switch.coffee_maker".equals(((com.zenmedor.arielacore.api.results.Entity) choices.getAdapter().getItem(i)).id)) {
                choice.findViewById(R.id.parent).performClick();
                break;
            }
        }
        ((android.widget.CheckBox) editor.findViewById(R.id.checkBoxViewVisible)).setChecked(true);
        editor.findViewById(R.id.btnSave).performClick();
        waitFor("config saved", () -> ha.savedLovelace.size() == 1);
        org.json.JSONObject view = ha.savedLovelace.get(0).getJSONArray("views").getJSONObject(0);
        assertEquals("Start", view.getString("title"));
        assertEquals("mdi:star", view.getString("icon"));
        assertEquals("[\"sensor.gone_away\",\"sensor.outside_temperature\",\"switch.coffee_maker\"]", view.getJSONArray("badges").toString());
        assertEquals("[0]", Utils.getSharedStringValue(app, "setting_disabled_views", ""));
        waitFor("tabs without the hidden view", () -> texts(tabs).equals("SENSORS\nTHIRD\n"));

        tabs.getChildAt(0).performLongClick();
        editor = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView title2 = editor.findViewById(R.id.editTitle);
        waitFor("view loaded", () -> "Sensors".contentEquals(title2.getText()));
        editor.findViewById(R.id.deleteButton).performClick();
        waitFor("config saved", () -> ha.savedLovelace.size() == 2);
        org.json.JSONArray views = ha.savedLovelace.get(1).getJSONArray("views");
        assertEquals(2, views.length());
        assertEquals("Third", views.getJSONObject(1).getString("title"));
    }

    @Test
    public void groupEditorPostsTheGroupsCustomisation() throws Exception {
        ha.loadStates(CONTROLS);
        Utils.setSharedBooleanValue(app, "setting_lovelace_ui", false);
        DashboardActivity dashboard = start();
        ViewGroup tabs = dashboard.findViewById(R.id.tabsRecycle);
        tabs.getChildAt(1).performLongClick();
        waitFor("editor", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.zenmedor.ariela.moreoptions.EntityEditorDialog);
        android.app.Dialog editor = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(R.id.editTitle)).setText("Gadgets");
        ((TextView) editor.findViewById(R.id.editIcon)).setText("mdi:tools");
        editor.findViewById(R.id.btnSave).performClick();
        String path = "/api/config/customize/config/group.controls";
        waitFor("customisation posted", () -> ha.restPosts.stream().anyMatch(p -> path.equals(p.optString("path"))));
        org.json.JSONObject body = new org.json.JSONObject(ha.restPosts.stream().filter(p -> path.equals(p.optString("path"))).findFirst().get().getString("body"));
        assertEquals("Gadgets", body.getString("friendly_name"));
        assertEquals("mdi:tools", body.getString("icon"));
        waitFor("tab shows the new icon", () -> tabs.getChildAt(1).findViewById(R.id.logo).getVisibility() == View.VISIBLE);
    }

    @Test
    public void webUiShowsTheServerPageAndTheDrawerOpensItInTheBrowser() throws Exception {
        Utils.setSharedBooleanValue(app, "settings_webui", true);
        Utils.setSharedValue(app, "setting_webui_startup_page", "map");
        bindService();
        org.robolectric.android.controller.ActivityController<DashboardActivity> screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = screen.get();
        waitFor("web page", () -> page(dashboard) != null && !find(page(dashboard), android.webkit.WebView.class).isEmpty()
                && shadowOf(find(page(dashboard), android.webkit.WebView.class).get(0)).getLastLoadedUrl() != null);
        assertEquals(ha.url() + "/lovelace/map?external_auth=1", shadowOf(find(page(dashboard), android.webkit.WebView.class).get(0)).getLastLoadedUrl());

        androidx.drawerlayout.widget.DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        drawer.openDrawer(androidx.core.view.GravityCompat.START, false);
        assertEquals(ha.url(), ((TextView) dashboard.findViewById(R.id.serverUrlView)).getText().toString());
        // the toolbar's drawer toggle follows the drawer too
        assertEquals(app.getString(R.string.navigation_drawer_close),
                ((androidx.appcompat.widget.Toolbar) dashboard.findViewById(R.id.toolbar)).getNavigationContentDescription());
        ((com.google.android.material.navigation.NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_open_web, 0);
        android.content.Intent browser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ha.url() + "/lovelace", browser.getDataString());

        // the frontend gets the token on the server's page, not on another port of the server's address
        android.webkit.WebView web = find(page(dashboard), android.webkit.WebView.class).get(0);
        Object externalApp = shadowOf(web).getJavascriptInterface("externalApp");
        java.lang.reflect.Method auth = externalApp.getClass().getMethod("getExternalAuth", String.class);
        auth.setAccessible(true);
        auth.invoke(externalApp, "{\"callback\":\"onServer\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("onServer(true,{\"access_token\":\"" + TOKEN));
        Utils.setSharedValue(app, "ha_server_key", "http://127.0.0.1");
        Utils.setSharedValue(app, "ha_server_external_key", "http://127.0.0.1");
        auth.invoke(externalApp, "{\"callback\":\"elsewhere\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("onServer("));

        // the page's fragment stops listening to the service, kept running in the background, when the screen goes
        Utils.setSharedBooleanValue(app, "setting_allow_ariela_background", true);
        screen.pause().stop().destroy();
        Field callbacks = com.zenmedor.arielacore.service.ServiceClient.class.getDeclaredField("mCallbacks");
        callbacks.setAccessible(true);
        assertTrue(((List<?>) callbacks.get(com.zenmedor.arielacore.service.ServiceClient.getInstance(app))).stream()
                .noneMatch(c -> c instanceof com.zenmedor.ariela.fragments.dashboard.WebUiFragment));
    }

    @Test
    public void httpsTakesOnlyACertificateForTheServersHost() throws Exception {
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/localhost.p12"), "password".toCharArray()); // made for localhost alone
        javax.net.ssl.KeyManagerFactory keyManagers = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "password".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        okhttp3.mockwebserver.MockWebServer pictures = new okhttp3.mockwebserver.MockWebServer();
        pictures.useHttps(tls.getSocketFactory(), false);
        pictures.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(404));
        pictures.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(404));
        pictures.start(java.net.InetAddress.getLoopbackAddress(), 0);
        try {
            for (String host : new String[]{"127.0.0.1", "localhost"}) {
                String server = "https://" + host + ":" + pictures.getPort();
                Utils.setSharedValue(app, "ha_server_key", server);
                Utils.setSharedValue(app, "ha_server_external_key", server);
                boolean[] answered = {false};
                com.zenmedor.arielacore.api.icons.ImageUtils.getInstance(app).getEntityDrawable("camera.front_door", server + "/local/" + host, drawable -> answered[0] = true);
                waitFor("picture from " + host, () -> answered[0]);
            }
            assertEquals(1, pictures.getRequestCount());
            assertEquals("/local/localhost", pictures.takeRequest().getPath());
        } finally {
            pictures.shutdown();
        }
    }

    @Test
    public void entityPicturesCarryTheTokenOnlyToTheServer() throws Exception {
        okhttp3.mockwebserver.MockWebServer pictures = new okhttp3.mockwebserver.MockWebServer();
        pictures.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(404));
        pictures.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(404));
        pictures.start();
        try {
            String server = pictures.url("/").toString().replaceAll("/$", "");
            String picture = pictures.url("/local/door.jpg").toString();
            com.zenmedor.arielacore.api.icons.ImageUtils images = com.zenmedor.arielacore.api.icons.ImageUtils.getInstance(app);
            // the server's address without its port: the picture is on another server
            Utils.setSharedValue(app, "ha_server_key", server.replaceAll(":\\d+$", ""));
            Utils.setSharedValue(app, "ha_server_external_key", server.replaceAll(":\\d+$", ""));
            images.getEntityDrawable("camera.front_door", picture, drawable -> { });
            assertEquals(null, pictures.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS).getHeader("Authorization"));
            Utils.setSharedValue(app, "ha_server_key", server);
            Utils.setSharedValue(app, "ha_server_external_key", server);
            images.getEntityDrawable("camera.front_door", picture, drawable -> { });
            assertEquals("Bearer " + TOKEN, pictures.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS).getHeader("Authorization"));
        } finally {
            pictures.shutdown();
        }
    }

    private static BooleanSupplier shows(java.util.function.Supplier<View> view, String text) {
        return () -> texts(view.get()).contains(text);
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
