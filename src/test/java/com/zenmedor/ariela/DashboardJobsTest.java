package com.zenmedor.ariela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.material.navigation.NavigationView;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.testing.HaTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs started from the dashboard's drawer and toolbar (J15-J17, J28, J47, J48), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest extends HaTest {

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

    /** The dashboard as the app opens it, once the service has the stand-in's entities. */
    private DashboardActivity dashboard() {
        bindService();
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor("entities", () -> !ServiceClient.getInstance(app).getEntities().isEmpty());
        return d;
    }

    /** Taps a drawer item; returns the intent it started. */
    private Intent drawer(DashboardActivity d, int item) {
        ((NavigationView) d.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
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
