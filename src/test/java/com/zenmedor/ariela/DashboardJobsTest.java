package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.material.navigation.NavigationView;
import com.zenmedor.ariela.common.CountDrawable;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.arielacore.service.addons.SensorsAddon;
import com.zenmedor.testing.HaTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs started from the dashboard's drawer and toolbar (J15-J17, J28, J47, J48), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest extends HaTest {

    private ActivityController<DashboardActivity> dashboard;

    @Test
    public void mapShowsTrackersPersonsAndZones() {
        ha.putState("zone.work", "zoning", "{\"friendly_name\":\"Work\",\"latitude\":52.36,\"longitude\":4.9,\"radius\":250}");
        MapViewerActivity map = start(drawer(dashboard(), R.id.nav_map));
        GoogleMap[] google = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> google[0] = m);
        waitFor("markers", () -> google[0] != null && google[0].getMarkers().size() == 4); // phone, Alex, and one icon per zone
        assertEquals(2, google[0].getCircles().size());
        Circle work = google[0].getCircles().get(google[0].getCircles().get(0).getRadius() == 250 ? 0 : 1);
        assertEquals(250, work.getRadius(), 0);
        assertEquals(52.36, work.getCenter().latitude, 1e-9);
    }

    @Test
    public void bellCountsNotificationsAndTheListCreatesAndDismisses() throws Exception {
        DashboardActivity d = dashboard();
        // The count is dropped if it arrives before the toolbar menu exists (here the stand-in answers before the
        // first frame), so it is read once the dashboard resumes.
        dashboard.pause().resume();
        waitFor("badge 1", () -> "1".equals(badge(d)));
        toolbar(d).performIdentifierAction(R.id.action_notifications, 0);
        BaseFragmentActivity screen = start(shadowOf(app).getNextStartedActivity());
        ListView list = screen.findViewById(R.id.notificationList);
        waitFor("Welcome listed", () -> list.getChildCount() == 1 && rowTitle(list, 0).equals("Welcome"));

        screen.findViewById(R.id.fab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editTitle)).setText("Bins");
        ((EditText) add.findViewById(R.id.editMessage)).setText("Put the bins out");
        add.findViewById(R.id.createBtn).performClick();
        waitFor("created and listed", () -> list.getChildCount() == 2);
        assertTrue(ha.serviceCalls.toString(), ha.serviceCalls.toString().contains("\"title\":\"Bins\""));
        dashboard.pause().resume(); // back on the dashboard, its badge follows
        waitFor("badge 2", () -> "2".equals(badge(d)));

        int welcome = rowTitle(list, 0).equals("Welcome") ? 0 : 1;
        list.getChildAt(welcome).findViewById(R.id.dismissBtn).performClick();
        waitFor("dismissed", () -> list.getChildCount() == 1 && rowTitle(list, 0).equals("Bins"));
        assertNull(ha.getState("persistent_notification.welcome"));
    }

    @Test
    public void shoppingListCardAndScreenListAddCheckAndClear() throws Exception {
        ha.shoppingList.add(new JSONObject("{\"name\":\"Milk\",\"id\":\"m1\",\"complete\":false}"));
        bindService();
        waitFor("server components", () -> Utils.getSharedBooleanValue(app, "SETTING_KEY_HAS_SHOPPING_LIST", false));
        DashboardActivity d = dashboard();
        RecyclerView cards = d.findViewById(R.id.view_recycler);
        waitFor("cards", () -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 6);
        cards.scrollToPosition(5);
        waitFor("card lists Milk", () -> d.findViewById(R.id.listviewUnchecked) != null && items(d.findViewById(R.id.listviewUnchecked)).equals("Milk "));
        add(d.findViewById(R.id.shopCard), "Bread");
        waitFor("Bread at the stand-in", () -> ha.shoppingList.toString().contains("Bread"));

        assertTrue(nav(d).findItem(R.id.nav_shopping_list).isVisible());
        BaseFragmentActivity screen = start(drawer(d, R.id.nav_shopping_list));
        ListView unchecked = screen.findViewById(R.id.listviewUnchecked), checked = screen.findViewById(R.id.listviewChecked);
        waitFor("screen lists both", () -> items(unchecked).equals("Milk Bread "));
        add(screen.getWindow().getDecorView(), "Eggs");
        waitFor("Eggs listed", () -> items(unchecked).equals("Milk Bread Eggs "));
        unchecked.getChildAt(0).findViewById(R.id.listItem).performClick();
        waitFor("Milk checked", () -> ha.shoppingList.get(0).optBoolean("complete") && items(checked).equals("Milk "));
        assertEquals("Bread Eggs ", items(unchecked));
        screen.findViewById(R.id.btnClear).performClick();
        waitFor("cleared", () -> ha.shoppingList.size() == 2 && items(checked).isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.clearLayout).getVisibility());
    }

    @Test
    public void voiceCommandBecomesTheSpeechSensorsState() {
        Utils.setSharedValue(app, "setting_active_main_sensors", "[\"27\"]");
        Utils.setSharedValue(app, "setting_active_mobile_app_sensors", "[\"27\"]");
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.example.speech";
        recogniser.activityInfo.name = "com.example.speech.Recognise";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        DashboardActivity d = dashboard();
        waitFor("mobile_app registered", () -> !Utils.getSharedStringValue(app, "setting_key_mobile_app_id", "").isEmpty());
        SensorsAddon.registerMobileAppSensor(app, 27); // as the sensors screen does when the sensor is ticked
        waitFor("speech sensor at the stand-in", () -> ha.platforms.containsValue("mobile_app"));
        String sensor = ha.platforms.keySet().stream().filter(k -> ha.platforms.get(k).equals("mobile_app")).findFirst().get();
        assertTrue(toolbar(d).findItem(R.id.action_voice_recognition).isVisible());
        toolbar(d).performIdentifierAction(R.id.action_voice_recognition, 0);
        Intent asked = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        shadowOf(d).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("lights on", "light son"))));
        waitFor("sensor state", () -> ha.getState(sensor).optString("state").equals("lights on"));
    }

    @Test
    public void aboutRateContactAndSupportWithoutSubscription() {
        DashboardActivity d = dashboard();
        waitFor("Get Pro hidden in the pro app", () -> !nav(d).findItem(R.id.nav_getpro).isVisible());
        assertTrue("ads off without a subscription", Utils.getSharedBooleanValue(app, "key_ads_enabled", true));

        BaseFragmentActivity about = start(drawer(d, R.id.nav_about));
        assertTrue(((TextView) about.findViewById(R.id.aboutAppView)).getText().toString().contains("Version: 1.0"));
        BaseFragmentActivity turned = Robolectric.buildActivity(BaseFragmentActivity.class, about.getIntent()).setup().recreate().get();
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size()); // rotated: the restored screen, no second one on top
        about.findViewById(R.id.buttonDocumentation).performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://docs.example/", link.getDataString());
        about.findViewById(R.id.buttonSupport).performClick();
        BaseFragmentActivity support = start(shadowOf(app).getNextStartedActivity());
        waitFor("no products offered", () -> support.findViewById(R.id.noErrorTextView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, support.findViewById(R.id.listViewOptions).getVisibility());

        assertEquals("market://details?id=com.zenmedor.arielapro", drawer(d, R.id.nav_rate_app).getDataString());
        Intent mail = drawer(d, R.id.nav_contact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void settingsBehindPasswordFromDrawerAndWebUiTakeEffectOnResume() {
        DashboardActivity d = dashboard();
        ArielaSettingsActivity settings = start(drawer(d, R.id.nav_settings)); // no password yet
        ((EditText) settings.getWindow().getDecorView().findViewWithTag("setting_settings_password")).setText("1234");
        settings.getWindow().getDecorView().findViewWithTag("settings_webui").performClick();
        dashboard.pause().resume();
        waitFor("web UI shown", () -> d.findViewById(R.id.webview) != null);
        d.findViewById(R.id.fab).performClick();
        assertEquals(ArielaSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertNull("wrong password refused", password(d, "0000"));
        assertEquals(app.getString(R.string.invalid_password_text), ShadowToast.getTextOfLatestToast());
        assertEquals(ArielaSettingsActivity.class.getName(), password(d, "1234").getComponent().getClassName());
    }

    /** Taps the drawer's Settings and answers the password prompt; returns what it started. */
    private Intent password(DashboardActivity d, String password) {
        nav(d).performIdentifierAction(R.id.nav_settings, 0);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        firstEdit(prompt.getWindow().getDecorView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static void add(View list, String name) {
        ((EditText) list.findViewById(R.id.editAddItem)).setText(name);
        list.findViewById(R.id.btnAdd).performClick();
    }

    private static String items(ListView list) {
        String s = "";
        for (int i = 0; i < list.getChildCount(); i++) s += ((TextView) list.getChildAt(i).findViewById(R.id.editItem)).getText() + " ";
        return s;
    }

    private static String rowTitle(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    private static Menu nav(DashboardActivity d) {
        return ((NavigationView) d.findViewById(R.id.nav_view)).getMenu();
    }

    private static Menu toolbar(DashboardActivity d) {
        return ((Toolbar) d.findViewById(R.id.toolbar)).getMenu();
    }

    /** The count the toolbar bell's badge draws. */
    private static String badge(DashboardActivity d) {
        Drawable layer = ((LayerDrawable) toolbar(d).findItem(R.id.action_notifications).getIcon())
                .findDrawableByLayerId(R.id.ic_group_count);
        if (!(layer instanceof CountDrawable)) return null;
        try {
            Field count = CountDrawable.class.getDeclaredField("mCount");
            count.setAccessible(true);
            return (String) count.get(layer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The dashboard as the app opens it, once the service has the stand-in's entities. */
    private DashboardActivity dashboard() {
        if (service == null) bindService();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor("entities", () -> !ServiceClient.getInstance(app).getEntities().isEmpty());
        return dashboard.get();
    }

    /** Taps a drawer item; returns the intent it started. */
    private Intent drawer(DashboardActivity d, int item) {
        nav(d).performIdentifierAction(item, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertTrue("started an activity", started != null);
        return started;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Intent intent) {
        try {
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
