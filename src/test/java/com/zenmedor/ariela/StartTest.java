package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J5 (splash connection test and hand-off) and the dashboard it opens, against the Home Assistant stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends HaTest {

    @Test
    public void splashTestsTheServerAndOpensTheDashboard() {
        Robolectric.buildActivity(ArielaSplashActivity.class).setup();
        waitFor("dashboard started", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashOffersRetryChooseAndConfigureWhenTheServerIsDown() throws Exception {
        ha.stop();
        Robolectric.buildActivity(ArielaSplashActivity.class).setup();
        waitFor("failure dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.try_again_text), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.choose_text), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(app.getString(R.string.configure_text), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dashboardShowsTheStandInsEntitiesAsLovelaceCards() {
        bindService();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("cards", () -> texts(dashboard.getWindow().getDecorView()).contains("Living Room Light\n"));
        String shown = texts(dashboard.findViewById(R.id.container));
        for (String name : new String[]{"Living Room\n", "Coffee Maker\n", "Garage Door\n", "Volume\n"})
            assertTrue(name + " in " + shown, shown.contains(name));
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
