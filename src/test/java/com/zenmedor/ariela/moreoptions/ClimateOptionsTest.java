package com.zenmedor.ariela.moreoptions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.SeekArc;
import com.zenmedor.testing.HaTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: the thermostat screen sets temperature, HVAC mode, preset, fan and swing at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClimateOptionsTest extends HaTest {

    @Test
    public void arcModesAndSpinnersReachTheStandIn() throws Exception {
        JSONObject a = new JSONObject(ha.getState("climate.thermostat").getJSONObject("attributes").toString());
        a.put("temperature", 18.0).put("supported_features", 57).put("swing_mode", "off").put("swing_modes", new JSONArray("[\"off\",\"vertical\"]"));
        ha.putState("climate.thermostat", "heat", a.toString());
        bindService();
        Thread.sleep(1100); // the history window ends at the request's whole second
        ClimateOptionsActivity screen = Robolectric.buildActivity(ClimateOptionsActivity.class, new Intent(app, ClimateOptionsActivity.class)
                .putExtra("extra_climate_item", "climate.thermostat").putExtra("extra_climate_name", "Thermostat")).setup().get();
        waitFor("thermostat shown", () -> screen.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        waitFor("temperature chart", () -> screen.findViewById(R.id.chartLayout).getVisibility() == View.VISIBLE);
        com.github.mikephil.charting.interfaces.datasets.ILineDataSet points =
                ((com.github.mikephil.charting.charts.LineChart) screen.findViewById(R.id.chart1)).getLineData().getDataSets().get(0);
        assertEquals(2, points.getEntryCount()); // the loaded row, then 18.0
        assertEquals(20.5, points.getEntryForIndex(0).getY(), 0.01);

        // Drag the arc to its top (the middle of the 270° sweep: 7 + 28 / 2 = 21 °C) and let go.
        SeekArc arc = screen.findViewById(R.id.seekArc);
        assertEquals(110, arc.getProgress()); // it starts at the 18.0 setpoint, not at the 19.5 reading
        float x = arc.getWidth() / 2f, y = arc.getPaddingTop() + 1;
        arc.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        waitFor("set_temperature", () -> ha.getState("climate.thermostat").optJSONObject("attributes").optDouble("temperature") == 21.0);

        screen.findViewById(R.id.btnOff).performClick();
        waitFor("set_hvac_mode", () -> ha.getState("climate.thermostat").optString("state").equals("off"));

        pick(screen.findViewById(R.id.presetSpinner), 1);
        pick(screen.findViewById(R.id.fanModeSpinner), 1);
        pick(screen.findViewById(R.id.swingModeSpinner), 0);
        waitFor("modes", () -> ha.getState("climate.thermostat").optJSONObject("attributes").optString("swing_mode").equals("vertical"));
        JSONObject now = ha.getState("climate.thermostat").getJSONObject("attributes");
        assertEquals("eco", now.getString("preset_mode"));
        assertEquals("high", now.getString("fan_mode"));
    }

    /** Opens a spinner and taps the given row of its popup (the popup leaves the selected item out). */
    private void pick(View spinner, int row) {
        spinner.performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        list.performItemClick(null, row, row);
    }
}
