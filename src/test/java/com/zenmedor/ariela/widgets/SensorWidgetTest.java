package com.zenmedor.ariela.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenmedor.ariela.R;
import com.zenmedor.arielacore.api.results.Entity;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** J38: the sensor widget is configured (group, entity, text size), shows the state and follows updates. */
@RunWith(RobolectricTestRunner.class)
public class SensorWidgetTest extends HaTest {

    @Test
    public void configuredWidgetShowsTheSensorAndFollowsItsUpdates() {
        ServiceClient client = bindService();
        waitFor("entities", () -> client.getAuthState() == 2 && client.getEntityById("sensor.outside_temperature") != null);
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = host.createWidget(SensorWidget.class, R.layout.widget_sensor);

        Activity config = Robolectric.buildActivity(ArielaSensorActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        ListView list = config.findViewById(R.id.listView);
        waitFor("groups", () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        shadowOf(list).performItemClick(0); // "Sensors"
        int row = 0;
        while (!"sensor.outside_temperature".equals(((Entity) list.getAdapter().getItem(row)).id)) row++;
        shadowOf(list).performItemClick(row);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        sizes.getListView().performItemClick(null, 4, 4);
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("configured", config::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        TextView value = host.getViewFor(widgetId).findViewById(R.id.valueView);
        TextView name = host.getViewFor(widgetId).findViewById(R.id.switchName);
        waitFor("widget drawn", () -> value.getText().toString().startsWith("12.5"));
        assertEquals("Outside Temperature", name.getText().toString());
        assertEquals(20f, value.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // a state change at the server reaches the widget through the sensorupdate broadcast
        ha.putState("sensor.outside_temperature", "14.0", "{\"friendly_name\":\"Outside temperature\",\"unit_of_measurement\":\"°C\"}");
        waitFor("widget updated", () -> value.getText().toString().startsWith("14.0"));
    }
}
