package com.zenmedor.ariela.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmedor.ariela.common.nicespinner.NiceSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the dashboard's own widgets rest on: SeekArc, NiceSpinner, SimpleGestureFilter, used as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    private static MotionEvent touch(int action, float x, float y, long down, long time) {
        return MotionEvent.obtain(down, time, action, x, y, 0);
    }

    @Test
    public void seekArcClampsAndReportsFromUserOnlyForTouch() {
        SeekArc arc = new SeekArc(activity, null);
        arc.setTouchInSide(false); // as every caller does
        arc.layout(0, 0, 400, 400);
        arc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            public void onProgressChanged(SeekArc s, int p, boolean fromUser) { events.add(p + ":" + fromUser); }
            public void onStartTrackingTouch(SeekArc s) { events.add("start"); }
            public void onStopTrackingTouch(SeekArc s) { events.add("stop"); }
        });
        arc.setMax(0); // both temperatures unknown
        arc.setProgress(5);
        arc.setMax(100);
        arc.setProgress(-20); // current below min_temp
        arc.setProgress(150);
        arc.setMax(60); // a smaller range keeps the progress inside
        assertEquals(60, arc.getProgress());
        // a touch in the middle of the ring is ignored; the top of the ring is half way round
        assertFalse(arc.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200, 0, 0)));
        arc.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 5, 0, 0));
        arc.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 5, 0, 10));
        assertEquals(Arrays.asList("0:false", "0:false", "100:false", "start", "30:true", "stop"), events);
    }

    @Test
    public void niceSpinnerSelectsByDatasetIndexAndSurvivesBadInput() {
        NiceSpinner spinner = new NiceSpinner(activity, null);
        activity.setContentView(spinner);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>()));
        assertEquals(-1, spinner.getSelectedIndex()); // HomeWifiChooseActivity with no zones
        spinner.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        spinner.setAdapter(new ArrayAdapter<Object>(activity, android.R.layout.simple_list_item_1, Arrays.asList("off", 2, "auto")));
        assertEquals("off", spinner.getText().toString());
        spinner.setSelectedIndex(1);
        spinner.setSelectedIndex(-1); // indexOf of an unknown state
        spinner.setSelectedIndex(3);
        assertEquals(1, spinner.getSelectedIndex());
        assertEquals("2", spinner.getText().toString());

        int[] picked = {-1};
        spinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> picked[0] = position);
        spinner.performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2, list.getAdapter().getCount()); // the selected item is left out
        assertEquals("auto", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.performItemClick(null, 1, 1);
        assertEquals(2, picked[0]); // callers index their own list with it
        assertEquals("auto", spinner.getItemAtPosition(picked[0]));
        assertEquals("auto", spinner.getText().toString());
    }

    @Test
    public void gestureFilterReportsHorizontalFlingsAsWebUiExpects() {
        SimpleGestureFilter filter = new SimpleGestureFilter(activity, direction -> events.add("swipe " + direction));
        filter.setMode(0);
        float[][] flings = {{600, 200, 100, 210}, {100, 200, 600, 210}, {300, 100, 320, 700}, {300, 300, 310, 300}};
        long t = SystemClock.uptimeMillis();
        for (float[] f : flings) {
            filter.onTouchEvent(touch(MotionEvent.ACTION_DOWN, f[0], f[1], t, t));
            for (int i = 1; i <= 4; i++) {
                MotionEvent e = touch(i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                        f[0] + (f[2] - f[0]) * i / 4, f[1] + (f[3] - f[1]) * i / 4, t, t + 10 * i);
                filter.onTouchEvent(e);
                if (i == 4) assertEquals(MotionEvent.ACTION_UP, e.getAction()); // observed, never cancelled
            }
            t += 1000;
        }
        // finger to the left = 3 (WebUiFragment: next tab); vertical and short moves are not swipes
        assertEquals(Arrays.asList("swipe 3", "swipe 4"), events);
    }
}
