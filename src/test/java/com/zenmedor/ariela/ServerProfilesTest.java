package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zenmedor.arielacore.common.DBSettings;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.testing.HaTest;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J25 server profiles and J26 log out / exit, from the dashboard the splash opens. */
@RunWith(RobolectricTestRunner.class)
public class ServerProfilesTest extends HaTest {

    @Test
    public void createDeleteAndSwitchServerProfiles() throws Exception {
        DashboardActivity dashboard = dashboard();
        pickServer(dashboard, 0); // "Create server"
        BaseFragmentActivity servers = next(dashboard, BaseFragmentActivity.class);
        ListView list = servers.findViewById(R.id.notificationList);
        for (String name : new String[]{"Cabin", "Lake"}) {
            servers.findViewById(R.id.fab).performClick();
            Dialog add = ShadowDialog.getLatestDialog();
            ((TextView) add.findViewById(R.id.editTitle)).setText(name);
            add.findViewById(R.id.createBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, list.getAdapter().getCount());
        list.getAdapter().getView(2, null, list).findViewById(R.id.removeBtn).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        JSONArray stored = new JSONArray(common().getStringProperty("setting_common_ha_servers", ""));
        assertEquals(2, stored.length());
        assertEquals("Cabin", stored.getJSONObject(1).getString("server_name"));
        assertEquals(2, list.getAdapter().getCount());
        servers.finish();

        pickServer(dashboard, 2); // Cabin
        waitFor("restart from the splash", () -> dashboard.isFinishing());
        String cabinDb = stored.getJSONObject(1).getString("server_db");
        assertTrue(cabinDb.matches("HAServer_\\d+\\.db"));
        assertEquals(cabinDb, common().getStringProperty("setting_common_ha_server", ""));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // the new profile has no server yet
        next(dashboard, ArielaSplashActivity.class);
        assertEquals(app.getString(R.string.server_not_configured_message_text), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void logoutClearsTheServerAndReturnsToTheSplash() {
        DashboardActivity dashboard = dashboard();
        navigate(dashboard, R.id.nav_logout);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dashboard.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        for (String key : new String[]{"ha_server_key", "ha_server_external_key", "ha_server_password_key"}) {
            assertEquals(key, "", Utils.getSharedStringValue(app, key, "?"));
        }
        next(dashboard, ArielaSplashActivity.class);
        assertEquals(app.getString(R.string.server_not_configured_message_text), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void exitStopsTheServiceAndKeepsTheServer() {
        DashboardActivity dashboard = dashboard();
        navigate(dashboard, R.id.nav_exit);
        assertTrue(dashboard.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(ha.url(), Utils.getSharedStringValue(app, "ha_server_key", ""));
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
    }

    /** Launcher → splash checks the server → dashboard. */
    private DashboardActivity dashboard() {
        bindService();
        Activity splash = Robolectric.buildActivity(ArielaSplashActivity.class).setup().get();
        waitFor("dashboard started", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return next(splash, DashboardActivity.class);
    }

    /** Opens the drawer, taps its header and picks an entry of the server chooser. */
    private static void pickServer(DashboardActivity dashboard, int item) {
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        dashboard.findViewById(R.id.headerMain).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void navigate(DashboardActivity dashboard, int item) {
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DBSettings common() {
        return new DBSettings(app, "CommonSettings.db");
    }
}
