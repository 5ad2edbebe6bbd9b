package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.zenmedor.ariela.common.Utils;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J48 settings screen: controls write the store DashboardActivity reads; its entries open J29, J32 and the MQTT/notification screens. */
@RunWith(RobolectricTestRunner.class)
public class ArielaSettingsActivityTest extends HaTest {

    private static <T extends View> T find(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void changedSettingsReachTheStoreTheDashboardReads() {
        Activity settings = Robolectric.buildActivity(ArielaSettingsActivity.class).setup().get();
        CheckBox swipe = find(settings, "settings_swipe_webui");
        assertTrue(swipe.isChecked());
        swipe.performClick();
        Spinner theme = find(settings, "setting_theme");
        theme.setSelection(1);
        EditText timeout = find(settings, "setting_server_connect_timeout");
        timeout.setText("30");
        timeout.setText(""); // not a number: not stored
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Utils.getSharedBooleanValue(app, "settings_swipe_webui", true));
        assertEquals("1", Utils.getSharedStringValue(app, "setting_theme", "0"));
        assertEquals(30, Utils.getSharedIntValue(app, "setting_server_connect_timeout", 15));
        Activity again = Robolectric.buildActivity(ArielaSettingsActivity.class).setup().get();
        assertFalse(((CheckBox) find(again, "settings_swipe_webui")).isChecked());
        assertEquals(1, ((Spinner) find(again, "setting_theme")).getSelectedItemPosition());
    }

    @Test
    public void entriesOpenTheirScreensAndTheScreensOpen() {
        bindService();
        Activity settings = Robolectric.buildActivity(ArielaSettingsActivity.class).setup().get();
        Object[][] entries = {{"wifi", HomeWifiChooseActivity.class}, {"ip", HomeWifiChooseActivity.class},
                {"external", ArielaExternalSetupActivity.class}, {"sensors", SensorsActivity.class},
                {"6", BaseFragmentActivity.class}, {"7", BaseFragmentActivity.class}};
        for (Object[] entry : entries) {
            View button = find(settings, (String) entry[0]);
            button.performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            if (entry[0].equals("ip")) assertTrue(intent.getBooleanExtra(HomeWifiChooseActivity.EXTRA_IP_MODE, false));
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) entry[1], intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse((String) entry[0], screen.isFinishing());
            if (entry[1] == BaseFragmentActivity.class) {
                assertEquals(Integer.parseInt((String) entry[0]), intent.getIntExtra("extra_fragment_id", -1));
                assertNotNull(((AppCompatActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragmentHolder).getView());
            }
        }
    }
}
